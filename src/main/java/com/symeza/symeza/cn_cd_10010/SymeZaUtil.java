/*
 * Process-wide static state shared by the screens and the service: the signed-in user, and an
 * ordered address list walked by socketUrlIndex, where socketUrl always mirrors the entry at that
 * index once setSocketUrls has run.
 */
package com.symeza.symeza.cn_cd_10010;

import com.symeza.symeza.cn_cd_10010.model.UserModel;

/**
 * The app's shared state: the signed-in user and the socket addresses.
 */
public class SymeZaUtil {

	/** Turns on the debug logs. */
	public static boolean isDebug = false;

	/** The signed-in user, set by the sign-in; null when nobody is signed in. */
	public static UserModel userModel = null;

	/** The socket address in use. */
	public static String socketUrl = null;

	/**
	 * Starts empty, so couldChangeSocketUrl is false until setSocketUrls runs.
	 */
	private static String[] socketUrls = {};

	private static int socketUrlIndex = 0;

	/**
	 * Takes the socket addresses to try, in order, and starts from the first.
	 */
	public static void setSocketUrls(String[] urls) {
		socketUrls = urls;
		socketUrlIndex = 0;
		// The array is kept by reference, not copied, and must hold at least one address.
		socketUrl = urls[0];
	}

	/**
	 * Whether an address after the current one is left.
	 */
	public static boolean couldChangeSocketUrl() {
		// With two addresses this is true at index 0 and false at index 1.
		return socketUrlIndex + 1 < socketUrls.length;
	}

	/**
	 * Moves to the next address.
	 */
	public static void changeSocketUrl() {
		// Call only after couldChangeSocketUrl returned true; the index never wraps back to the
		// first address.
		socketUrlIndex++;
		socketUrl = socketUrls[socketUrlIndex];
	}

	public static double stringToDouble(String s) {
		return Double.parseDouble(s);
	}
}
