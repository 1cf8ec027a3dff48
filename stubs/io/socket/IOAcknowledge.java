/*
 * Stand-in for the socket.io Java client's io.socket.IOAcknowledge, which no registry here serves.
 * The app calls none of its members.
 */
package io.socket;

/**
 * Empty here; the library's interface declares ack(Object... args).
 */
public interface IOAcknowledge {
}
