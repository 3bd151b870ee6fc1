/*
 * Part of the replacement backend (see Backend): comments on videos. A reply names the comment it
 * answers (ParentId) and its author (RefUserId, RefUserName); a top-level comment has ParentId "".
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Comments {
	/** All comments, oldest first. */
	public final List<JSONObject> all = new ArrayList<>();

	Comments(Backend b) {
		b.on("comment_list", req -> {
			b.users.user(req);
			JSONArray results = new JSONArray();
			for (JSONObject c : all) {
				if (c.getString("RefId").equals(req.getString("RefId"))) {
					results.add(c);
				}
			}
			JSONObject resp = new JSONObject();
			resp.put("Results", results);
			return resp;
		});
		b.on("comment_publish", req -> {
			Users.User author = b.users.user(req);
			String content = Users.text(req, "Content");
			if (!b.videos.byId.containsKey(req.getString("RefId")) || content.isEmpty()) {
				throw new Backend.Failure(400, "no such video or empty comment");
			}
			JSONObject parent = find(req.getString("ParentId"));
			if (req.containsKey("ParentId") && parent == null) {
				throw new Backend.Failure(404, "no such comment");
			}
			JSONObject c = new JSONObject();
			c.put("Id", UUID.randomUUID().toString().replace("-", ""));
			c.put("RefId", req.getString("RefId"));
			c.put("UserId", author.id);
			c.put("UserName", author.name);
			c.put("RefUserId", parent == null ? "" : parent.getString("UserId"));
			c.put("RefUserName", parent == null ? "" : parent.getString("UserName"));
			c.put("Content", content);
			c.put("Publish", Backend.now());
			c.put("ParentId", parent == null ? "" : parent.getString("Id"));
			all.add(c);
			return c;
		});
		// The author, or the owner of the video, deletes a comment and the replies to it.
		b.on("comment_delete", req -> {
			String me = b.users.user(req).id;
			JSONObject c = find(req.getString("Id"));
			Videos.Video v = c == null ? null : b.videos.byId.get(c.getString("RefId"));
			if (c == null || !(me.equals(c.getString("UserId")) || v != null && me.equals(v.ownerId))) {
				throw new Backend.Failure(403, "not yours");
			}
			all.removeIf(o -> o == c || c.getString("Id").equals(o.getString("ParentId")));
			return new JSONObject();
		});
	}

	private JSONObject find(String id) {
		for (JSONObject c : all) {
			if (c.getString("Id").equals(id)) {
				return c;
			}
		}
		return null;
	}
}
