/*
 * Part of the replacement backend (see Backend): avatars and category icons. A POST to
 * /avatar/<id> with {"Key": md5(owner's user id), "Avatar": base64 image} stores the image of a
 * user (id = user id) or of a space (id = space id); GET /avatar/<id> and /portal/<space id> serve it.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Images {
	private final Backend backend;
	/** Stored images by user or space id. */
	public final Map<String, byte[]> byId = new ConcurrentHashMap<>();

	Images(Backend backend) {
		this.backend = backend;
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String id = path.substring(path.indexOf('/', 1) + 1);
		if ("POST".equals(ex.getRequestMethod())) {
			JSONObject req = JSON.parseObject(Backend.read(ex.getRequestBody()));
			Backend.log("POST " + path + " (" + req.getString("Avatar").length() + " base64 characters)");
			String owner;
			synchronized (backend) {
				Spaces.Space s = backend.spaces.byId(id);
				owner = s != null ? s.ownerId : id;
			}
			if (backend.users.byId(owner) == null || !md5(owner).equals(req.getString("Key"))) {
				Backend.reply(ex, 403, "{\"Error\":\"wrong key\"}");
				return;
			}
			byId.put(id, Base64.getDecoder().decode(req.getString("Avatar")));
			Backend.reply(ex, 200, "{}");
			return;
		}
		Backend.log("GET " + ex.getRequestURI());
		byte[] image = byId.get(id);
		if (image == null) {
			Backend.reply(ex, 404, "{\"Error\":\"no image\"}");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		ex.sendResponseHeaders(200, image.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(image);
		}
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
