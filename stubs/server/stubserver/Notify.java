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
import java.net.InetAddress;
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
			for (Socket s : online.getOrDefault(to, List.of())) {
				try {
					OutputStream out = s.getOutputStream();
					out.write((content + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				} catch (IOException e) {
					online.get(to).remove(s);
				}
			}
			return new JSONObject();
		});
	}

	void listen() throws IOException {
		socket = new ServerSocket(NOTIFY_PORT, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					new Thread(() -> identify(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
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
