/*
 * Part of the replacement backend (see Backend): video messages (share links to a video, valid
 * until a date or for good), the share page for a message (/share/<id>, while it is valid), and
 * short links (short_url; GET /s/<code> redirects to the long address).
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Messages {
	public static class Message {
		public final String id = UUID.randomUUID().toString().replace("-", "");
		public final String ownerId;
		public final Videos.Video video;
		final String createDate = Backend.now();
		/** Null when the message never expires. */
		public final String validDate;

		Message(String ownerId, Videos.Video video, String validDate) {
			this.ownerId = ownerId;
			this.video = video;
			this.validDate = validDate;
		}

		boolean valid() {
			try {
				return validDate == null || new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(validDate).after(new Date());
			} catch (ParseException e) {
				return false;
			}
		}
	}

	/** All messages, oldest first. */
	public final List<Message> all = new ArrayList<>();
	/** Long addresses by short code. */
	public final Map<String, String> shortUrls = new HashMap<>();

	Messages(Backend b) {
		b.on("video_message_create2", req -> {
			String owner = b.users.user(req).id;
			Videos.Video v = b.videos.byId.get(req.getString("VID"));
			if (v == null) {
				throw new Backend.Failure(404, "no such video");
			}
			return created(new Message(owner, v, req.getString("ValidDate")));
		});
		b.on("video_message_copy", req -> {
			Message m = own(b, req);
			return created(new Message(m.ownerId, m.video, req.getString("ValidDate")));
		});
		b.on("video_message_delete", req -> {
			all.remove(own(b, req));
			return new JSONObject();
		});
		b.on("video_message_list", req -> {
			String owner = b.users.user(req).id;
			List<Message> mine = new ArrayList<>();
			for (int i = all.size() - 1; i >= 0; i--) {
				if (all.get(i).ownerId.equals(owner)) {
					mine.add(all.get(i));
				}
			}
			JSONArray results = new JSONArray();
			int offset = req.getIntValue("Offset");
			for (int i = offset; i < mine.size() && i < offset + req.getIntValue("Max"); i++) {
				Message m = mine.get(i);
				JSONObject o = new JSONObject();
				o.put("Id", m.id);
				o.put("OwnerId", m.ownerId);
				o.put("OwnerName", b.users.byId(m.ownerId).name);
				o.put("CreateDate", m.createDate);
				o.put("ValidDate", m.validDate == null ? "" : m.validDate);
				o.put("Duration", 0);
				o.put("Longitude", String.valueOf(m.video.lon == null ? 0.0 : m.video.lon));
				o.put("Latitude", String.valueOf(m.video.lat == null ? 0.0 : m.video.lat));
				o.put("Address", m.video.address);
				o.put("Describe", "");
				o.put("Poster", Backend.SERVER + "poster/" + m.video.id);
				o.put("URL", Backend.SERVER + "video/" + m.video.id);
				results.add(o);
			}
			JSONObject resp = new JSONObject();
			resp.put("Count", mine.size());
			resp.put("Results", results);
			return resp;
		});
		b.on("short_url", req -> {
			String url = Users.text(req, "URL");
			if (!url.startsWith("http")) {
				throw new Backend.Failure(400, "not an address");
			}
			String code = Integer.toString(shortUrls.size() + 1, 36);
			shortUrls.put(code, url);
			JSONObject resp = new JSONObject();
			resp.put("SHORT_URL", Backend.SERVER + "s/" + code);
			return resp;
		});
	}

	private JSONObject created(Message m) {
		all.add(m);
		JSONObject resp = new JSONObject();
		resp.put("MSGID", m.id);
		return resp;
	}

	private Message own(Backend b, JSONObject req) throws Backend.Failure {
		String owner = b.users.user(req).id;
		for (Message m : all) {
			if (m.id.equals(req.getString("MsgId")) && m.ownerId.equals(owner)) {
				return m;
			}
		}
		throw new Backend.Failure(404, "no such message");
	}

	/** GET /share/<message id>: the message's page, while it is valid. */
	void sharePage(HttpExchange ex) throws IOException {
		Backend.log("GET " + ex.getRequestURI());
		String id = ex.getRequestURI().getPath().substring("/share/".length());
		Message found = null;
		synchronized (this) {
			for (Message m : all) {
				if (m.id.equals(id)) {
					found = m;
				}
			}
		}
		if (found == null || !found.valid()) {
			Backend.reply(ex, found == null ? 404 : 410, "{\"Error\":\"no such message or expired\"}");
			return;
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>视频分享</title></head><body>"
				+ "<video controls poster=\"" + Backend.SERVER + "poster/" + found.video.id + "\" src=\""
				+ Backend.SERVER + "video/" + found.video.id + "\"></video></body></html>";
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** GET /s/<code>: a redirect to the long address. */
	void redirect(HttpExchange ex) throws IOException {
		Backend.log("GET " + ex.getRequestURI());
		String url = shortUrls.get(ex.getRequestURI().getPath().substring("/s/".length()));
		if (url == null) {
			Backend.reply(ex, 404, "{\"Error\":\"no such link\"}");
			return;
		}
		ex.getResponseHeaders().set("Location", url);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}
}
