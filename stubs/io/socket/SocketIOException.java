/*
 * Stand-in for the socket.io Java client's io.socket.SocketIOException, which no registry here
 * serves: why a connection could not be made, or failed.
 */
package io.socket;

public class SocketIOException extends Exception {

	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
