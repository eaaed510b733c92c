package com.nd.commplatform.request;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The platform's own key/value settings (ad page flags, toolbar position, cached message info).
 */
public class Preferences {

	private static final String PREFS_NAME = "nd_platform_preferences";

	private final SharedPreferences prefs;

	private Preferences(Context context) {
		// The application context is kept so the settings object holds no reference to an
		// activity.
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A view of the settings file; the framework keeps one SharedPreferences per file.
	 */
	public static Preferences getInstance(Context context) {
		// A new wrapper on every call. They all share the framework's one SharedPreferences for
		// the file, so a write through one is seen through the others.
		return new Preferences(context);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		// commit writes the file before returning, on the calling thread.
		prefs.edit().putBoolean(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}
}
