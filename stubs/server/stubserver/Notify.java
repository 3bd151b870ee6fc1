/*
 * Part of the replacement backend (see Backend): the notify socket (a client sends its user key
 * as one line, then receives one line per notice) and notify_send, which writes a notice's
 * Content to the target user's connections.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class Notify {
	public static final int NOTIFY_PORT = 9002;

	/** Every notice sent, as {To, Content}, oldest first. */
	public final List<JSONObject> sent = new CopyOnWriteArrayList<>();
	private final Map<String, List<Socket>> online = new ConcurrentHashMap<>();
	private final Backend backend;
	private ServerSocket socket;

	Notify(Backend b) {
		this.backend = b;
		b.on("notify_send", req -> {
			b.users.user(req);
			String to = req.getString("NotifyUserId");
			if (b.users.byId(to) == null) {
				throw new Backend.Failure(404, "no such user");
			}
			String content = JSON.parseObject(req.getString("Content")).toJSONString();
			JSONObject notice = new JSONObject();
			notice.put("To", to);
			notice.put("Content", content);
			sent.add(notice);
			push(to, content);
			return new JSONObject();
		});
	}

	/** Writes one line to the user's live connections. */
	public void push(String userId, String line) {
		for (Socket s : online.getOrDefault(userId, List.of())) {
			try {
				OutputStream out = s.getOutputStream();
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				online.get(userId).remove(s);
			}
		}
	}

	/** The user's live connections. */
	public int connections(String userId) {
		return online.getOrDefault(userId, List.of()).size();
	}

	/** Closes the user's connections, as a dropped network would. */
	public void drop(String userId) throws IOException {
		for (Socket s : online.getOrDefault(userId, List.of())) {
			s.close();
		}
		online.remove(userId);
	}

	void listen() throws IOException {
		socket = Backend.serve(NOTIFY_PORT, this::identify);
	}

	void close() throws IOException {
		socket.close();
	}

	private void identify(Socket s) {
		try {
			String key = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
			String userId;
			synchronized (backend) {
				userId = backend.users.idOfKey(key);
			}
			if (userId == null) {
				s.close();
				return;
			}
			online.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(s);
			Backend.log("notify: " + userId + " connected");
		} catch (IOException e) {
			Backend.log("notify connection: " + e);
		}
	}
}
