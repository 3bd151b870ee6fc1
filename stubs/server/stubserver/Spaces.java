/*
 * Part of the replacement backend (see Backend): each user's video categories ("spaces").
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Spaces {
	public static class Space {
		public final String id = UUID.randomUUID().toString().replace("-", "");
		public final String ownerId;
		public String name;

		Space(String ownerId, String name) {
			this.ownerId = ownerId;
			this.name = name;
		}

		JSONObject json() {
			JSONObject o = new JSONObject();
			o.put("Id", id);
			o.put("Name", name);
			return o;
		}
	}

	/** All spaces, in the order they were made. */
	public final List<Space> all = new ArrayList<>();
	/** The users allowed to watch each space, by space id. */
	public final Map<String, Set<String>> grants = new HashMap<>();

	Spaces(Backend b) {
		b.on("space_list", req -> {
			String owner = b.users.user(req).id;
			JSONArray list = new JSONArray();
			for (Space s : all) {
				if (s.ownerId.equals(owner)) {
					list.add(s.json());
				}
			}
			JSONObject resp = new JSONObject();
			resp.put("Spaces", list);
			return resp;
		});
		b.on("space_create", req -> {
			Space s = new Space(b.users.user(req).id, Users.text(req, "Name"));
			all.add(s);
			return s.json();
		});
		b.on("space_rename", req -> {
			Space s = own(b, req);
			String name = Users.text(req, "Name");
			if (name.isEmpty()) {
				throw new Backend.Failure(400, "empty name");
			}
			s.name = name;
			return s.json();
		});
		b.on("space_remove", req -> {
			Space s = own(b, req);
			all.remove(s);
			b.images.byId.remove(s.id);
			b.videos.placed.removeIf(p -> p.spaceId.equals(s.id));
			grants.remove(s.id);
			return new JSONObject();
		});
		b.on("space_authorize_list", req -> {
			Space s = own(b, req);
			JSONArray results = new JSONArray();
			for (String userId : grants.getOrDefault(s.id, Set.of())) {
				JSONObject o = new JSONObject();
				o.put("UserId", userId);
				o.put("UserName", b.users.byId(userId).name);
				results.add(o);
			}
			JSONObject resp = s.json();
			resp.put("Results", results);
			return resp;
		});
	}

	public Space byId(String id) {
		for (Space s : all) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	/** The caller's space named by the request's Id. */
	Space own(Backend b, JSONObject req) throws Backend.Failure {
		Space s = byId(req.getString("Id"));
		if (s == null || !s.ownerId.equals(b.users.user(req).id)) {
			throw new Backend.Failure(404, "no such space");
		}
		return s;
	}
}
