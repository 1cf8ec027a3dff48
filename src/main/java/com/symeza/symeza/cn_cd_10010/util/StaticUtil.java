/*
 * Process-wide static values used around location-update errors: a timestamp and a counter.
 */
package com.symeza.symeza.cn_cd_10010.util;

public class StaticUtil {

	/** When the location error timer last restarted, in milliseconds. */
	public static long lastTimeForUpdateLocationError = 0;

	public static int update_location_error_sound_played_count = 0;
}
