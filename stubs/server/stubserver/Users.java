/*
 * Part of the replacement backend (see Backend): accounts, SMS codes, log-in keys and profiles.
 * The SMS gateway is stood in for too: a code "sent" is printed to the backend's log.
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Users {
	/** Partner apps whose third_auth logins are trusted, by source_id. */
	private static final int[] PARTNERS = {1};

	public static class User {
		public final String id = UUID.randomUUID().toString().replace("-", "");
		public String name = "";
		public String email = "";
		public String mobile = "";
		final String registered = Backend.now();
		String password;
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> byId = new HashMap<>();
	private final Map<String, String> keys = new HashMap<>();
	/** The last code sent to each mobile number. */
	public final Map<String, String> codes = new HashMap<>();

	Users(Backend b) {
		b.on("user_validate", req -> {
			String mobile = text(req, "Mobile");
			if (!mobile.matches("1\\d{10}")) {
				throw new Backend.Failure(400, "bad mobile");
			}
			String code = String.format("%05d", random.nextInt(100000));
			codes.put(mobile, code);
			Backend.log("SMS to " + mobile + ": 验证码 " + code);
			return new JSONObject();
		});
		b.on("user_auth", req -> {
			String id = text(req, "Id");
			String validate = text(req, "Validate");
			User u = find(id);
			boolean isNew = false;
			if (id.contains("@")) {
				if (u == null || !validate.equals(u.password)) {
					throw new Backend.Failure(403, "wrong e-mail or password");
				}
			} else {
				if (validate.isEmpty() || !validate.equals(codes.get(id))) {
					throw new Backend.Failure(403, "wrong code");
				}
				codes.remove(id);
				if (u == null) {
					u = create();
					u.mobile = id;
					isNew = true;
				}
			}
			JSONObject resp = new JSONObject();
			resp.put("UserKey", newKey(u));
			resp.put("NewUser", isNew);
			return resp;
		});
		b.on("user_exists", req -> {
			JSONObject resp = new JSONObject();
			resp.put("Exist", find(text(req, "Email")) != null);
			return resp;
		});
		b.on("user_registe", req -> {
			String email = text(req, "Email");
			String password = text(req, "Password");
			if (!email.contains("@") || password.length() < 6) {
				throw new Backend.Failure(400, "bad e-mail or password");
			}
			if (find(email) != null) {
				throw new Backend.Failure(409, "e-mail taken");
			}
			User u = create();
			u.email = email;
			u.password = password;
			return new JSONObject();
		});
		b.on("user_id", req -> {
			User u = user(req);
			JSONObject resp = new JSONObject();
			resp.put("UserId", u.id);
			resp.put("Name", u.name);
			resp.put("Email", u.email);
			resp.put("Mobile", u.mobile);
			resp.put("Province", "");
			resp.put("City", "");
			resp.put("Department", "");
			return resp;
		});
		b.on("user_settings", req -> {
			User u = user(req);
			String value = text(req, "Value");
			if (!"Name".equals(req.getString("Key")) || value.trim().isEmpty()) {
				throw new Backend.Failure(400, "only a non-empty Name can be set");
			}
			u.name = value;
			JSONObject resp = new JSONObject();
			resp.put("Value", u.name);
			return resp;
		});
		// A trusted partner vouches for the mobile number; bad parameters get an empty 200.
		b.on("third_auth", req -> {
			String mobile = text(req, "mobile");
			boolean partner = false;
			for (int p : PARTNERS) {
				partner |= p == req.getIntValue("source_id");
			}
			if (!partner || !mobile.matches("1\\d{10}") || text(req, "validcode").isEmpty()) {
				return null;
			}
			User u = find(mobile);
			if (u == null) {
				u = create();
				u.mobile = mobile;
			}
			JSONObject resp = new JSONObject();
			resp.put("UserKey", newKey(u));
			return resp;
		});
	}

	/** The user whose key the request carries. */
	public User user(JSONObject req) throws Backend.Failure {
		User u = byId.get(keys.get(req.getString("UserKey")));
		if (u == null) {
			throw new Backend.Failure(401, "not logged in");
		}
		return u;
	}

	/** The user id that a log-in key stands for, or null. */
	public String idOfKey(String key) {
		return keys.get(key);
	}

	public java.util.Collection<User> all() {
		return byId.values();
	}

	public User byId(String id) {
		return byId.get(id);
	}

	/** The user with this e-mail address or mobile number. */
	public User find(String login) {
		for (User u : byId.values()) {
			if (login.equals(u.email) || login.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	private User create() {
		User u = new User();
		byId.put(u.id, u);
		return u;
	}

	private String newKey(User u) {
		String key = UUID.randomUUID().toString();
		keys.put(key, u.id);
		return key;
	}

	static String text(JSONObject req, String key) {
		String v = req.getString(key);
		return v == null ? "" : v.trim();
	}
}
