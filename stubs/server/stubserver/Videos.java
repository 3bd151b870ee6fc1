/*
 * Part of the replacement backend (see Backend): uploads (upload_id, then the raw bytes over the
 * upload socket), videos made from finished uploads, and the videos placed in each space. It
 * serves each video's file (with Range) and a plain poster image, and the editors' recommended
 * videos listed in stubs/server/recommends.json.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Videos {
	public static final int UPLOAD_PORT = 9100;

	public static class Upload {
		public final String ownerId;
		final long length;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		public boolean cut;

		Upload(String ownerId, long length) {
			this.ownerId = ownerId;
			this.length = length;
		}

		public synchronized int held() {
			return data.size();
		}
	}

	public static class Video {
		public final String id;
		public final String ownerId;
		public final byte[] file;
		public String createDate, address = "";
		public Double lat, lon;

		Video(String ownerId, byte[] file) {
			this(UUID.randomUUID().toString().replace("-", ""), ownerId, file);
		}

		Video(String id, String ownerId, byte[] file) {
			this.id = id;
			this.ownerId = ownerId;
			this.file = file;
		}

		JSONObject json() {
			JSONObject o = new JSONObject();
			o.put("Id", id);
			o.put("Latitude", lat == null ? 0.0 : lat);
			o.put("Longitude", lon == null ? 0.0 : lon);
			o.put("Describe", "");
			o.put("Address", address);
			o.put("Poster", Backend.SERVER + "poster/" + id);
			o.put("URL", Backend.SERVER + "video/" + id);
			o.put("CreateDate", createDate);
			return o;
		}
	}

	/** A video placed in a space. */
	public static class Placed {
		public final String spaceId;
		public final Video video;
		final long order;

		Placed(String spaceId, Video video, long order) {
			this.spaceId = spaceId;
			this.video = video;
			this.order = order;
		}
	}

	private final Backend backend;
	public final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	public final Map<String, Video> byId = new ConcurrentHashMap<>();
	public final List<Placed> placed = new ArrayList<>();
	/** Who liked each video, and when, by video id. */
	public final Map<String, Map<String, String>> loved = new HashMap<>();
	/** When set, an upload's first connection is dropped once this many bytes have come. */
	public volatile int cutUploadsAt = -1;
	/** While set, upload_id is refused (an outage of the upload service). */
	public volatile boolean refuseUploads;
	/** While set, the upload socket takes no more bytes (a stalled link). */
	public volatile boolean pauseUploads;
	private ServerSocket socket;

	Videos(Backend b) {
		this.backend = b;
		b.on("upload_id", req -> {
			long length = req.getLongValue("Length");
			if (refuseUploads) {
				throw new Backend.Failure(503, "uploads unavailable");
			}
			if (length <= 0) {
				throw new Backend.Failure(400, "bad length");
			}
			String id = UUID.randomUUID().toString().replace("-", "");
			uploads.put(id, new Upload(b.users.user(req).id, length));
			JSONObject resp = new JSONObject();
			resp.put("UploadId", id);
			return resp;
		});
		b.on("video_create", req -> {
			String owner = b.users.user(req).id;
			Upload u = uploads.get(req.getString("UploadId"));
			if (u == null || !u.ownerId.equals(owner) || u.held() != u.length) {
				throw new Backend.Failure(409, "upload not complete");
			}
			Video v = new Video(owner, u.data.toByteArray());
			v.createDate = req.getString("CreateTime");
			v.address = req.containsKey("AddrStr") ? req.getString("AddrStr") : "";
			v.lat = req.getDouble("Latitude");
			v.lon = req.getDouble("Longitude");
			byId.put(v.id, v);
			JSONObject resp = new JSONObject();
			resp.put("VID", v.id);
			return resp;
		});
		b.on("space_res_relation", req -> {
			Spaces.Space s = b.spaces.own(b, req);
			Video v = ownVideo(req, "ResId");
			if (find(s.id, v.id) == null) {
				placed.add(new Placed(s.id, v, req.getLongValue("OrderField1")));
			}
			return new JSONObject();
		});
		b.on("space_res_unrelation", req -> {
			Spaces.Space s = b.spaces.own(b, req);
			placed.remove(find(s.id, ownVideo(req, "ResId").id));
			return new JSONObject();
		});
		b.on("space_res_move", req -> {
			Video v = ownVideo(req, "ResId");
			JSONObject from = new JSONObject(), to = new JSONObject();
			from.put("UserKey", req.get("UserKey"));
			from.put("Id", req.get("From"));
			to.put("UserKey", req.get("UserKey"));
			to.put("Id", req.get("To"));
			Placed p = find(b.spaces.own(b, from).id, v.id);
			String target = b.spaces.own(b, to).id;
			if (p == null) {
				throw new Backend.Failure(404, "the video is not in that space");
			}
			placed.remove(p);
			if (find(target, v.id) == null) {
				placed.add(new Placed(target, v, p.order));
			}
			return new JSONObject();
		});
		b.on("loved_list", req -> {
			JSONObject resp = likers(req);
			resp.put("Loved", loved.getOrDefault(req.getString("LovedId"), Map.of()).containsKey(b.users.user(req).id));
			return resp;
		});
		b.on("loved", req -> {
			likers(req);
			loved.computeIfAbsent(req.getString("LovedId"), k -> new LinkedHashMap<>())
					.putIfAbsent(b.users.user(req).id, Backend.now());
			return likers(req);
		});
		b.on("loved_remove", req -> {
			likers(req);
			loved.getOrDefault(req.getString("LovedId"), new HashMap<>()).remove(b.users.user(req).id);
			return likers(req);
		});
		b.on("video_recommends", req -> {
			b.users.user(req);
			JSONObject resp = new JSONObject();
			resp.put("Results", recommends());
			return resp;
		});
		b.on("space_res_list", req -> {
			Spaces.Space s = b.spaces.own(b, req);
			List<Placed> in = new ArrayList<>();
			for (Placed p : placed) {
				if (p.spaceId.equals(s.id)) {
					in.add(p);
				}
			}
			in.sort(Comparator.comparingLong((Placed p) -> p.order).reversed());
			JSONArray results = new JSONArray();
			int offset = req.getIntValue("Offset");
			for (int i = offset; i < in.size() && i < offset + req.getIntValue("Max"); i++) {
				JSONObject item = new JSONObject();
				item.put("Id", s.id);
				item.put("Name", s.name);
				item.put("Video", in.get(i).video.json());
				results.add(item);
			}
			JSONObject resp = new JSONObject();
			resp.put("Count", in.size());
			resp.put("Results", results);
			return resp;
		});
	}

	/** Who liked the request's LovedId: {Total, LovedList: [{UserId, CreateDate}]}. */
	private JSONObject likers(JSONObject req) throws Backend.Failure {
		backend.users.user(req);
		if (!byId.containsKey(req.getString("LovedId"))) {
			throw new Backend.Failure(404, "no such video");
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, String> e : loved.getOrDefault(req.getString("LovedId"), Map.of()).entrySet()) {
			JSONObject o = new JSONObject();
			o.put("UserId", e.getKey());
			o.put("CreateDate", e.getValue());
			list.add(o);
		}
		JSONObject resp = new JSONObject();
		resp.put("Total", list.size());
		resp.put("LovedList", list);
		return resp;
	}

	/** The editors' recommended videos, from stubs/server/recommends.json. */
	private JSONArray recommends() throws Backend.Failure {
		try {
			JSONArray list = JSON.parseArray(new String(Files.readAllBytes(Paths.get("stubs/server/recommends.json")), StandardCharsets.UTF_8));
			JSONArray results = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				JSONObject r = list.getJSONObject(i);
				String id = "recommend" + i;
				byId.putIfAbsent(id, new Video(id, "", new byte[0]));
				r.put("Id", id);
				r.put("Poster", Backend.SERVER + "poster/" + id);
				r.put("URL", Backend.SERVER + "video/" + id);
				results.add(r);
			}
			return results;
		} catch (IOException e) {
			throw new Backend.Failure(500, e.toString());
		}
	}

	Video ownVideo(JSONObject req, String key) throws Backend.Failure {
		Video v = byId.get(req.getString(key));
		if (v == null || !v.ownerId.equals(backend.users.user(req).id)) {
			throw new Backend.Failure(404, "no such video");
		}
		return v;
	}

	Placed find(String spaceId, String videoId) {
		for (Placed p : placed) {
			if (p.spaceId.equals(spaceId) && p.video.id.equals(videoId)) {
				return p;
			}
		}
		return null;
	}

	/** The upload socket: a 72-byte header, the offset held as the answer, then raw bytes. */
	void listen() throws IOException {
		socket = Backend.serve(UPLOAD_PORT, this::receive);
	}

	void close() throws IOException {
		socket.close();
	}

	private void receive(Socket s) {
		try (Socket c = s) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			byte[] header = new byte[72];
			in.readFully(header);
			String magic = new String(header, 0, 2, StandardCharsets.US_ASCII);
			int version = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
			long length = java.nio.ByteBuffer.wrap(header, 4, 4).getInt();
			String userId = new String(header, 8, 32, StandardCharsets.US_ASCII);
			String uploadId = new String(header, 40, 32, StandardCharsets.US_ASCII);
			Upload u = uploads.get(uploadId);
			if (!"TM".equals(magic) || version != 1 || u == null || !u.ownerId.equals(userId) || u.length != length) {
				Backend.log("upload refused: " + uploadId);
				return;
			}
			new DataOutputStream(c.getOutputStream()).writeInt(u.held());
			Backend.log("upload " + uploadId + " resumes at " + u.held() + " of " + length);
			byte[] buf = new byte[8192];
			int n;
			while (u.held() < length && !paused() && (n = in.read(buf, 0, (int) Math.min(buf.length, length - u.held()))) > 0) {
				synchronized (u) {
					u.data.write(buf, 0, n);
				}
				if (cutUploadsAt > 0 && !u.cut && u.held() >= cutUploadsAt) {
					u.cut = true;
					Backend.log("upload " + uploadId + " cut at " + u.held());
					c.setSoLinger(true, 0);
					return;
				}
			}
			Backend.log("upload " + uploadId + " holds " + u.held() + " of " + length);
		} catch (IOException e) {
			Backend.log("upload connection: " + e);
		}
	}

	private boolean paused() {
		while (pauseUploads) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return true;
			}
		}
		return false;
	}

	/** A plain image: the poster of every video and the banner of every activity. */
	static void servePoster(HttpExchange ex) throws IOException {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x1F4E79));
		g.fillRect(0, 0, 160, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, out.size());
		try (OutputStream o = ex.getResponseBody()) {
			out.writeTo(o);
		}
	}

	/** GET /video/<id>, with Range, and /poster/<id>. */
	void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Backend.log("GET " + ex.getRequestURI());
		Video v = byId.get(path.substring(path.lastIndexOf('/') + 1));
		if (v == null) {
			Backend.reply(ex, 404, "{\"Error\":\"no such video\"}");
			return;
		}
		byte[] body = v.file;
		int status = 200;
		if (path.startsWith("/poster/")) {
			servePoster(ex);
			return;
		} else {
			ex.getResponseHeaders().set("Content-Type", "video/mp4");
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null && range.startsWith("bytes=")) {
				String[] r = range.substring(6).split("-", 2);
				int from = Integer.parseInt(r[0]);
				int to = r[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1]), body.length - 1);
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
				body = java.util.Arrays.copyOfRange(body, from, to + 1);
				status = 206;
			}
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
