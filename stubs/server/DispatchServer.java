/*
 * Stand-in for the dispatch server, which can't be had here. It listens on 127.0.0.1 only and
 * speaks the stubs/ client's frames: one text frame is one event, {"name": event, "args": [...]}.
 * It prints each event that a client emits and answers "login" with "loginCallBack"; each line of
 * its standard input, "EVENT DATA", goes to the logged-in clients with DATA as one string arg. At
 * the end of its input it closes the connections and exits.
 *
 * Arguments: <port> <key>, the key that logs in.
 */
package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchServer extends WebSocketServer {

	private final String key;

	private final Set<WebSocket> loggedIn = ConcurrentHashMap.newKeySet();

	/** Each event that a client emitted, as printed: "name args". */
	public final List<String> received = new CopyOnWriteArrayList<>();

	public DispatchServer(int port, String key) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.key = key;
		setReuseAddr(true);
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		try {
			JSONObject frame = new JSONObject(text);
			String name = frame.getString("name");
			JSONArray args = frame.getJSONArray("args");
			System.out.println(name + " " + args);
			received.add(name + " " + args);
			if ("login".equals(name)) {
				String msg = "global.key.invalid";
				if (key.equals(args.getJSONObject(0).optString("key"))) {
					msg = "global.success";
					loggedIn.add(conn);
				}
				conn.send(frame("loginCallBack", new JSONObject().put("msg", msg).toString()));
			}
		} catch (JSONException e) {
			System.out.println("not an event frame: " + text);
		}
	}

	/**
	 * Sends the event, with data as its one string arg, to each logged-in client.
	 */
	public void push(String event, String data) {
		try {
			String frame = frame(event, data);
			for (WebSocket conn : loggedIn) {
				conn.send(frame);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String frame(String event, String data) throws JSONException {
		return new JSONObject().put("name", event).put("args", new JSONArray().put(data)).toString();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		loggedIn.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		System.out.println("error: " + e);
	}

	@Override
	public void onStart() {
		System.out.println("listening on " + getAddress());
	}

	public static void main(String[] args) throws Exception {
		DispatchServer server = new DispatchServer(Integer.parseInt(args[0]), args[1]);
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] eventAndData = line.split(" ", 2);
			server.push(eventAndData[0], eventAndData.length > 1 ? eventAndData[1] : "");
		}
		server.stop(1000);
	}
}
