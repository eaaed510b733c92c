package com.nd.commplatform.request;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lets the check of unfinished orders run at most once per interval.
 */
public class OmissiveOrderLimiter {

	private static final String PREFS_NAME = "nd_omissive_order";
	private static final String KEY_LAST_TIME = "last_time";
	private static final long INTERVAL_MILLIS = 60 * 1000;

	/**
	 * True, and the time recorded, when the last allowed check is at least an interval ago.
	 */
	public static boolean allowOrder(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		long last = prefs.getLong(KEY_LAST_TIME, 0);
		// now >= last handles a clock set back: a recorded time in the future lets the check run
		// and records the new time. With no record (0) the check is always allowed.
		if (now >= last && now - last < INTERVAL_MILLIS) {
			return false;
		}
		// The time is recorded before true is returned, so a second call within the minute gets
		// false.
		prefs.edit().putLong(KEY_LAST_TIME, now).commit();
		return true;
	}
}
