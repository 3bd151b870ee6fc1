/*
 * Part of the replacement backend (see Backend): the activities users post videos into, listed
 * in stubs/server/activities.json, with the page (/activity/<id>) and banner (/banner/<id>) it
 * serves for each, and the videos posted to each activity.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Activities {
	public static class Entry {
		public final String id = UUID.randomUUID().toString().replace("-", "");
		public final String activityId;
		public final Videos.Video video;
		final String createDate = Backend.now();
		/** Set when someone reported it. */
		public boolean reported;

		Entry(String activityId, Videos.Video video) {
			this.activityId = activityId;
			this.video = video;
		}
	}

	/** Posted videos, oldest first. */
	public final List<Entry> entries = new ArrayList<>();
	private final Backend backend;

	Activities(Backend b) {
		this.backend = b;
		b.on("activity_list", req -> {
			b.users.user(req);
			JSONArray all = list(), results = new JSONArray();
			for (int i = 0; i < all.size(); i++) {
				JSONObject a = all.getJSONObject(i);
				JSONObject o = new JSONObject();
				o.put("Id", "a" + i);
				o.put("Title", a.getString("Title"));
				o.put("Image", Backend.SERVER + "banner/a" + i);
				o.put("Content", Backend.SERVER + "activity/a" + i + "?user=<%userId%>&name=<%userName%>");
				o.put("PostDisabled", a.getIntValue("PostDisabled"));
				results.add(o);
			}
			JSONObject resp = new JSONObject();
			resp.put("Results", results);
			return resp;
		});
		b.on("activity_video_list", req -> {
			b.users.user(req);
			List<Entry> in = new ArrayList<>();
			for (int i = entries.size() - 1; i >= 0; i--) {
				if (entries.get(i).activityId.equals(req.getString("ActivityId")) && !entries.get(i).reported) {
					in.add(entries.get(i));
				}
			}
			JSONArray results = new JSONArray();
			int offset = req.getIntValue("Offset");
			for (int i = offset; i < in.size() && i < offset + req.getIntValue("Max"); i++) {
				JSONObject o = json(in.get(i));
				o.put("VideoURL", Backend.SERVER + "video/" + in.get(i).video.id);
				o.put("PosterURL", Backend.SERVER + "poster/" + in.get(i).video.id);
				results.add(o);
			}
			JSONObject resp = new JSONObject();
			resp.put("Count", in.size());
			resp.put("Results", results);
			return resp;
		});
		b.on("activity_video_add", req -> {
			activity(req.getString("ActivityId"));
			Entry e = new Entry(req.getString("ActivityId"), b.videos.ownVideo(req, "VideoId"));
			entries.add(e);
			return json(e);
		});
		b.on("activity_video_remove", req -> {
			Videos.Video v = b.videos.ownVideo(req, "VideoId");
			if (!entries.removeIf(e -> e.video == v && e.activityId.equals(req.getString("ActivityId")))) {
				throw new Backend.Failure(404, "not in that activity");
			}
			return new JSONObject();
		});
		b.on("activity_video_report", req -> {
			b.users.user(req);
			int hidden = 0;
			for (Entry e : entries) {
				if (e.activityId.equals(req.getString("Id")) && e.video.id.equals(req.getString("VID"))) {
					e.reported = true;
					hidden++;
				}
			}
			if (hidden == 0) {
				throw new Backend.Failure(404, "no such entry");
			}
			JSONObject resp = new JSONObject();
			resp.put("Result", hidden);
			return resp;
		});
	}

	private JSONObject json(Entry e) {
		JSONObject o = new JSONObject();
		o.put("Id", e.id);
		o.put("ActivityId", e.activityId);
		o.put("VideoId", e.video.id);
		o.put("CreateDate", e.createDate);
		o.put("OwnerId", e.video.ownerId);
		o.put("OwnerName", backend.users.byId(e.video.ownerId).name);
		return o;
	}

	private JSONArray list() throws Backend.Failure {
		try {
			return JSON.parseArray(new String(Files.readAllBytes(Paths.get("stubs/server/activities.json")), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new Backend.Failure(500, e.toString());
		}
	}

	private JSONObject activity(String id) throws Backend.Failure {
		JSONArray all = list();
		int i = id != null && id.startsWith("a") ? Integer.parseInt(id.substring(1)) : -1;
		if (i < 0 || i >= all.size()) {
			throw new Backend.Failure(404, "no such activity");
		}
		if (all.getJSONObject(i).getIntValue("PostDisabled") > 0) {
			throw new Backend.Failure(403, "posting closed");
		}
		return all.getJSONObject(i);
	}

	/** GET /activity/<id> (the activity's page) and /banner/<id> (its banner). */
	void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Backend.log("GET " + ex.getRequestURI());
		try {
			JSONArray all = list();
			int i = Integer.parseInt(path.substring(path.lastIndexOf("/a") + 2));
			JSONObject a = all.getJSONObject(i);
			if (path.startsWith("/banner/")) {
				Videos.servePoster(ex);
				return;
			}
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + a.getString("Title")
					+ "</title></head><body><h2>" + a.getString("Title") + "</h2><p>" + a.getString("Text") + "</p>"
					+ "<p><a href=\"activity://com.sx.temobi.video.activity.HdDetailActivity?ActivityId=a" + i
					+ "&Title=" + a.getString("Title") + "&PostDisabled=" + (a.getIntValue("PostDisabled") > 0)
					+ "\">参与活动</a></p></body></html>";
			byte[] body = html.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		} catch (RuntimeException | Backend.Failure e) {
			Backend.reply(ex, 404, "{\"Error\":\"no such activity\"}");
		}
	}
}
