/*
 * A static helper that counts both null and zero-length strings as empty.
 */
package com.symeza.symeza.cn_cd_10010;

public class StringUtil {

	/**
	 * Null or empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
