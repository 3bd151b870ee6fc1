/* Stand-in for Glide's Volley integration VolleyUrlLoader (an image-loading add-on), not the real
 * library: a small model loader for Glide 3 that downloads GlideUrl images through a given Volley
 * RequestQueue. Register it with
 * Glide.get(ctx).register(GlideUrl.class, InputStream.class, new VolleyUrlLoader.Factory(queue)). */
package com.bumptech.glide.integration.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class VolleyUrlLoader implements StreamModelLoader<GlideUrl> {

    /** How long loadData waits for Volley before giving up. */
    private static final long TIMEOUT_SECONDS = 30;

    /** Builds loaders that share the RequestQueue given to the constructor. */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final RequestQueue requestQueue;

        public Factory(RequestQueue requestQueue) {
            this.requestQueue = requestQueue;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new VolleyUrlLoader(requestQueue);
        }

        @Override
        public void teardown() {
            // The queue belongs to the caller; nothing to release here.
        }
    }

    private final RequestQueue requestQueue;

    public VolleyUrlLoader(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        return new VolleyStreamFetcher(requestQueue, model);
    }

    /** Fetches one URL through Volley, blocking Glide's worker thread until the bytes arrive. */
    private static final class VolleyStreamFetcher implements DataFetcher<InputStream> {
        private final RequestQueue requestQueue;
        private final GlideUrl url;
        private volatile boolean cancelled;
        private volatile BytesRequest request;
        private volatile RequestFuture<byte[]> future;
        private InputStream stream;

        VolleyStreamFetcher(RequestQueue requestQueue, GlideUrl url) {
            this.requestQueue = requestQueue;
            this.url = url;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            if (cancelled) {
                return null;
            }
            RequestFuture<byte[]> f = RequestFuture.newFuture();
            BytesRequest r = new BytesRequest(url.toStringUrl(), url.getHeaders(), toVolley(priority), f);
            f.setRequest(r);
            future = f;
            request = r;
            if (cancelled) {
                return null;
            }
            requestQueue.add(r);
            try {
                byte[] data = f.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                stream = new ByteArrayInputStream(data == null ? new byte[0] : data);
                return stream;
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw e;
            } catch (TimeoutException e) {
                r.cancel();
                throw e;
            } catch (InterruptedException e) {
                r.cancel();
                Thread.currentThread().interrupt();
                throw e;
            }
        }

        @Override
        public void cleanup() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                    // ByteArrayInputStream does not throw.
                }
                stream = null;
            }
        }

        @Override
        public String getId() {
            return url.getCacheKey();
        }

        @Override
        public void cancel() {
            cancelled = true;
            BytesRequest r = request;
            if (r != null) {
                r.cancel();
            }
            RequestFuture<byte[]> f = future;
            if (f != null) {
                // Wakes a loadData() that is waiting; a cancelled Volley request delivers nothing.
                f.onErrorResponse(new VolleyError("Request cancelled"));
            }
        }

        private static Request.Priority toVolley(Priority priority) {
            if (priority == Priority.IMMEDIATE) {
                return Request.Priority.IMMEDIATE;
            } else if (priority == Priority.HIGH) {
                return Request.Priority.HIGH;
            } else if (priority == Priority.LOW) {
                return Request.Priority.LOW;
            }
            return Request.Priority.NORMAL;
        }
    }

    /** GET request whose result is the raw response body. */
    private static final class BytesRequest extends Request<byte[]> {
        private final Map<String, String> headers;
        private final Request.Priority priority;
        private final Response.Listener<byte[]> listener;

        BytesRequest(String url, Map<String, String> headers, Request.Priority priority, RequestFuture<byte[]> future) {
            super(Method.GET, url, future);
            this.headers = headers == null
                    ? Collections.<String, String>emptyMap()
                    : new HashMap<String, String>(headers);
            this.priority = priority;
            this.listener = future;
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public Request.Priority getPriority() {
            return priority;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] response) {
            listener.onResponse(response);
        }
    }
}
