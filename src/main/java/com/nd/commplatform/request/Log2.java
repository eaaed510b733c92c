package com.nd.commplatform.request;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log.
 */
public class Log2 {

	private static final String TAG = "NdCommplatform";

	public static void logDebug(String msg) {
		// String.valueOf logs a null message as the text "null" instead of handing null to Log.
		Log.d(TAG, String.valueOf(msg));
	}

	public static void logInfo(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void info(String msg) {
		logInfo(msg);
	}

	public static void logError(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void logErrorThrowable(Throwable e) {
		// The throwable's own text is the message, and its stack trace goes with it as the third
		// argument.
		Log.e(TAG, String.valueOf(e), e);
	}

	public static void errorThrowable(Throwable e) {
		logErrorThrowable(e);
	}

	public static void logWarnThrowable(Throwable e) {
		Log.w(TAG, String.valueOf(e), e);
	}

	public static void warnThrowable(Throwable e) {
		logWarnThrowable(e);
	}
}
