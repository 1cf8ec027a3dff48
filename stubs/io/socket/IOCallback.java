/*
 * Stand-in for the socket.io Java client's io.socket.IOCallback, which no registry here serves:
 * what a SocketIO tells its owner, from the socket's own thread.
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {

	void onDisconnect();

	void onConnect();

	void onMessage(String data, IOAcknowledge ack);

	void onMessage(JSONObject json, IOAcknowledge ack);

	void on(String event, IOAcknowledge ack, Object... args);

	void onError(SocketIOException socketIOException);
}
