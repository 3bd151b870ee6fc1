/*
 * Background daemon thread that keeps one line-based socket connection to the notify server. Each
 * connection sends the user key as the first line, then passes every non-blank line it reads to
 * all listeners on this thread. When a connection ends or fails, the thread waits RECONNECT_DELAY
 * and connects again. shutdown, called from any thread, stops the loop by clearing running,
 * closing the socket to unblock readLine, and interrupting the sleep.
 */
package com.sx.temobi.video.service;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Push client: connects to the notify server, identifies with the user key (one line), then hands
 * every line the server sends to the listeners. Reconnects after a delay until shutdown.
 */
public class NotifyClient extends Thread {
	private static final String TAG = NotifyClient.class.getSimpleName();
	/**
	 * Wait between connection attempts, in milliseconds (5 s).
	 */
	private static final int RECONNECT_DELAY = 5 * 1000;

	public interface Listener {
		void onNotify(Object sender, String content);
	}

	private final String userKey;
	private final String host;
	private final int port;
	/**
	 * Copy-on-write, so addListener can run on another thread while run() iterates without a
	 * ConcurrentModificationException.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	/**
	 * Volatile because shutdown writes these from another thread while run() reads them.
	 */
	private volatile boolean running = true;
	private volatile Socket socket;

	public NotifyClient(String userKey, String host, int port) {
		this.userKey = userKey;
		this.host = host;
		this.port = port;
		// Daemon, so this thread alone does not keep the process alive.
		setDaemon(true);
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	@Override
	public void run() {
		while (running) {
			try {
				socket = new Socket();
				// Gives up connecting after 5000 ms; the exception is caught below and the loop
				// retries after the delay.
				socket.connect(new InetSocketAddress(host, port), 5000);
				OutputStream out = socket.getOutputStream();
				out.write((userKey + "\n").getBytes("UTF-8"));
				out.flush();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				while (running && (line = in.readLine()) != null) {
					// Blank or whitespace-only lines are skipped and never reach listeners.
					if (line.trim().length() > 0) {
						for (Listener l : listeners) {
							// Listeners run on this socket thread. If one throws, the catch below
							// ends this connection and a reconnect follows.
							l.onNotify(this, line);
						}
					}
				}
			} catch (Exception e) {
				Log.i(TAG, "notify connection: " + e.getMessage());
			} finally {
				// Always closes the socket, whether the stream ended, the connection failed or a
				// listener threw.
				close();
			}
			try {
				if (running) {
					// Skipped after shutdown; if shutdown interrupts the sleep, the loop condition
					// ends the thread.
					Thread.sleep(RECONNECT_DELAY);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	public void shutdown() {
		running = false;
		// Closing the socket makes a blocked readLine return or throw, so the read loop ends
		// without waiting for data.
		close();
		interrupt();
	}

	private void close() {
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}
}
