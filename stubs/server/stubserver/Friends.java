/*
 * Part of the replacement backend (see Backend): friendships, who may watch which space, what
 * friends opened to me, uploaded address books with the users found in them, and invite codes
 * (with the invite pages that the codes and invite links open).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Friends {
	/** Each user's friends, by user id. */
	public final Map<String, Set<String>> friends = new HashMap<>();
	/** Each user's uploaded address book: mobile to name. */
	public final Map<String, Map<String, String>> books = new HashMap<>();
	/** Invites by code: who invited, with what. */
	public final Map<String, JSONObject> invites = new LinkedHashMap<>();
	/** While set, sns_recommend is refused (an outage of the recommendation service). */
	public volatile boolean refuseRecommendations;
	private final Backend backend;

	Friends(Backend b) {
		this.backend = b;
		b.on("friend_list", req -> {
			JSONArray results = new JSONArray();
			for (String id : of(b.users.user(req).id)) {
				JSONObject o = new JSONObject();
				o.put("Id", id);
				o.put("Name", b.users.byId(id).name);
				results.add(o);
			}
			JSONObject resp = new JSONObject();
			resp.put("Results", results);
			return resp;
		});
		b.on("friend_search", req -> {
			Users.User me = b.users.user(req);
			String q = Users.text(req, "Query");
			Users.User found = q.isEmpty() ? null : b.users.find(q);
			for (Users.User u : b.users.all()) {
				if (found == null && !q.isEmpty() && q.equals(u.name)) {
					found = u;
				}
			}
			if (found == null || found == me) {
				throw new Backend.Failure(404, "no such user");
			}
			JSONObject resp = new JSONObject();
			resp.put("FriendId", found.id);
			resp.put("FriendName", found.name);
			return resp;
		});
		b.on("friend_remove", req -> {
			String me = b.users.user(req).id;
			String other = req.getString("FriendId");
			of(me).remove(other);
			of(other).remove(me);
			for (Spaces.Space s : b.spaces.all) {
				Set<String> g = b.spaces.grants.getOrDefault(s.id, new HashSet<>());
				if (s.ownerId.equals(me)) {
					g.remove(other);
				} else if (s.ownerId.equals(other)) {
					g.remove(me);
				}
			}
			return new JSONObject();
		});
		b.on("space_authorize", req -> {
			Spaces.Space s = b.spaces.own(b, req);
			String other = friendToBe(req);
			b.spaces.grants.computeIfAbsent(s.id, k -> new HashSet<>()).add(other);
			of(s.ownerId).add(other);
			of(other).add(s.ownerId);
			return new JSONObject();
		});
		b.on("space_unauthorize", req -> {
			Spaces.Space s = b.spaces.own(b, req);
			b.spaces.grants.getOrDefault(s.id, new HashSet<>()).remove(friendToBe(req));
			return new JSONObject();
		});
		b.on("space_authorize_full_list", req -> {
			String me = b.users.user(req).id;
			JSONArray results = new JSONArray();
			for (Spaces.Space s : b.spaces.all) {
				if (s.ownerId.equals(me)) {
					for (String u : b.spaces.grants.getOrDefault(s.id, Set.of())) {
						JSONObject o = new JSONObject();
						o.put("SpaceId", s.id);
						o.put("UserId", u);
						results.add(o);
					}
				}
			}
			JSONObject resp = new JSONObject();
			resp.put("Results", results);
			return resp;
		});
		b.on("space_authorized_spaces", req -> {
			String me = b.users.user(req).id;
			JSONArray results = new JSONArray();
			for (Spaces.Space s : openedTo(me, null)) {
				JSONObject o = s.json();
				o.put("Owner", b.users.byId(s.ownerId).name);
				o.put("OwnerId", s.ownerId);
				results.add(o);
			}
			JSONObject resp = new JSONObject();
			resp.put("Results", results);
			return resp;
		});
		b.on("space_authorized_resources", req -> {
			String me = b.users.user(req).id;
			List<JSONObject> items = new ArrayList<>();
			for (Spaces.Space s : openedTo(me, req.getString("OwnerId"))) {
				for (Videos.Placed p : b.videos.placed) {
					if (p.spaceId.equals(s.id)) {
						JSONObject o = s.json();
						o.put("Video", p.video.json());
						o.put("order", p.order);
						items.add(o);
					}
				}
			}
			items.sort((x, y) -> Long.compare(y.getLongValue("order"), x.getLongValue("order")));
			JSONArray results = new JSONArray();
			int offset = req.getIntValue("Offset");
			for (int i = offset; i < items.size() && i < offset + req.getIntValue("Max"); i++) {
				items.get(i).remove("order");
				results.add(items.get(i));
			}
			JSONObject resp = new JSONObject();
			resp.put("Count", items.size());
			resp.put("Results", results);
			return resp;
		});
		b.on("sns_sync", req -> {
			String me = b.users.user(req).id;
			String json = new String(Base64.getMimeDecoder().decode(Users.text(req, "Data")), StandardCharsets.UTF_8);
			Map<String, String> book = new LinkedHashMap<>();
			JSONArray list = JSON.parseArray(json);
			for (int i = 0; i < list.size(); i++) {
				book.put(list.getJSONObject(i).getString("Mobile"), list.getJSONObject(i).getString("Name"));
			}
			books.put(me, book);
			return new JSONObject();
		});
		b.on("sns_recommend", req -> {
			Users.User me = b.users.user(req);
			if (refuseRecommendations) {
				throw new Backend.Failure(503, "recommendations unavailable");
			}
			JSONArray results = new JSONArray();
			for (String mobile : books.getOrDefault(me.id, Map.of()).keySet()) {
				Users.User u = b.users.find(mobile);
				if (u != null && u != me) {
					JSONObject o = new JSONObject();
					o.put("FriendId", u.id);
					o.put("Name", u.name);
					o.put("Mobile", u.mobile);
					o.put("Registered", u.registered);
					results.add(o);
				}
			}
			JSONObject resp = new JSONObject();
			resp.put("Results", results);
			return resp;
		});
		b.on("invite_code", req -> {
			JSONObject invite = new JSONObject();
			invite.put("From", b.users.user(req).id);
			invite.put("Type", req.getString("Type"));
			invite.put("Info", req.getString("Info"));
			String code = Integer.toString(10000 + invites.size());
			invites.put(code, invite);
			JSONObject resp = new JSONObject();
			resp.put("Code", code);
			return resp;
		});
	}

	/** A user's friends (a live set). */
	Set<String> of(String userId) {
		return friends.computeIfAbsent(userId, k -> new HashSet<>());
	}

	private String friendToBe(JSONObject req) throws Backend.Failure {
		String other = req.getString("UserId");
		if (backend.users.byId(other) == null) {
			throw new Backend.Failure(404, "no such user");
		}
		return other;
	}

	/** Spaces whose owner (any, or the given one) lets this user watch them. */
	private List<Spaces.Space> openedTo(String userId, String ownerId) {
		List<Spaces.Space> open = new ArrayList<>();
		for (Spaces.Space s : backend.spaces.all) {
			if ((ownerId == null || s.ownerId.equals(ownerId))
					&& backend.spaces.grants.getOrDefault(s.id, Set.of()).contains(userId)) {
				open.add(s);
			}
		}
		return open;
	}

	/** GET /invite?...&code=<code> and /invite_use/<user id>: the pages an invite opens. */
	void invitePage(HttpExchange ex) throws IOException {
		Backend.log("GET " + ex.getRequestURI());
		String query = ex.getRequestURI().getQuery();
		String from;
		synchronized (backend) {
			String id = ex.getRequestURI().getPath().startsWith("/invite_use/")
					? ex.getRequestURI().getPath().substring("/invite_use/".length())
					: invites.containsKey(code(query)) ? invites.get(code(query)).getString("From") : null;
			from = id == null || backend.users.byId(id) == null ? null : backend.users.byId(id).name;
		}
		if (from == null) {
			Backend.reply(ex, 404, "{\"Error\":\"no such invite\"}");
			return;
		}
		byte[] body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>邀请</title></head><body><p>"
				+ from + " 邀请你一起使用和你分享</p></body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static String code(String query) {
		if (query != null) {
			for (String p : query.split("&")) {
				if (p.startsWith("code=")) {
					return p.substring(5);
				}
			}
		}
		return null;
	}
}
