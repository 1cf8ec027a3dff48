/*
 * Stand-in for the socket.io Java client's io.socket.SocketIO, which no registry here serves: a
 * WebSocket (Java-WebSocket) to ws://host:port for an http://host:port address. One text frame is
 * one event, {"name": event, "args": [...]}; a string arg stays a string, a JSON object stays one.
 */
package io.socket;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIO {

	private final URI uri;

	private IOCallback callback;

	private WebSocketClient client;

	private volatile boolean open;

	/** Set once the end of this socket has been told, so that it is told once. */
	private final AtomicBoolean ended = new AtomicBoolean();

	public SocketIO(String url) throws URISyntaxException {
		// The library's constructor throws MalformedURLException and starts with an HTTP
		// handshake; this one just swaps the scheme.
		uri = new URI(url.replaceFirst("^http", "ws"));
	}

	/**
	 * Opens the socket: onConnect once open, on(...) for each event, then onError when it can't be
	 * made or fails, or onDisconnect when the open link closes.
	 */
	public void connect(IOCallback callback) {
		this.callback = callback;
		client = new WebSocketClient(uri) {

			@Override
			public void onOpen(ServerHandshake handshake) {
				if (!ended.get()) {
					open = true;
					SocketIO.this.callback.onConnect();
				}
			}

			@Override
			public void onMessage(String text) {
				try {
					JSONObject frame = new JSONObject(text);
					JSONArray array = frame.getJSONArray("args");
					Object[] args = new Object[array.length()];
					for (int i = 0; i < args.length; i++) {
						args[i] = array.get(i);
					}
					// Only on() is called; the library also uses onMessage for plain and JSON
					// messages.
					SocketIO.this.callback.on(frame.getString("name"), null, args);
				} catch (JSONException e) {
					end(new SocketIOException("not an event frame: " + text, e));
					close();
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				end(open ? null : new SocketIOException("no connection to " + uri + ": " + reason, null));
			}

			@Override
			public void onError(Exception e) {
				end(new SocketIOException(e.toString(), e));
			}
		};
		client.connect();
	}

	private void end(SocketIOException error) {
		if (ended.compareAndSet(false, true)) {
			open = false;
			if (error == null) {
				callback.onDisconnect();
			} else {
				callback.onError(error);
			}
		}
	}

	public boolean isConnected() {
		return open;
	}

	/**
	 * Sends an event with its args; dropped when the socket is not open.
	 */
	public void emit(String event, Object... args) {
		// Dropped when closed; the library buffers such messages until the connection is ready.
		if (open) {
			try {
				client.send(new JSONObject().put("name", event).put("args", new JSONArray(Arrays.asList(args))).toString());
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * Closes the socket; an open one tells onDisconnect before this returns.
	 */
	public void disconnect() {
		if (open) {
			end(null);
		} else {
			ended.set(true);
		}
		if (client != null) {
			client.close();
		}
	}
}
