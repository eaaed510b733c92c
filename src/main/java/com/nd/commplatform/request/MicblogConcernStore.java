package com.nd.commplatform.request;

import android.content.Context;

/**
 * Per account (uin): whether the follow prompt after a share was already shown.
 */
public class MicblogConcernStore {

	private static final String PREFS_NAME = "nd_micblog_concern";

	public static boolean isConcerned(Context context, String uin) {
		// A null uin is kept under the key "null"; an account never stored reads as false.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getBoolean(String.valueOf(uin), false);
	}

	public static void setConcerned(Context context, String uin, boolean concerned) {
		// commit writes the file before returning, on the calling thread.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(String.valueOf(uin), concerned).commit();
	}
}
