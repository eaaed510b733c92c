package com.nd.commplatform.request;

import android.content.Context;

/**
 * Picks the address a command is sent to: the address held in the ServiceConfig / ServerKind
 * field the request passes as key, used as it stands (nothing is decoded).
 */
public class ServerConfigCache {

	private static ServerConfigCache instance;

	private static boolean debugUrlLoaded;

	public static synchronized ServerConfigCache getInstance() {
		if (instance == null) {
			instance = new ServerConfigCache();
		}
		return instance;
	}

	/**
	 * Starts a new configuration round: the debug addresses count as not loaded until
	 * setDebugUrlLoaded(true).
	 */
	public static void init(Context context) {
		debugUrlLoaded = false;
	}

	public static void setDebugUrlLoaded(boolean loaded) {
		debugUrlLoaded = loaded;
	}

	public static String lookupString(int act, String key) {
		return key;
	}

	public String getAddress(int act, String key) {
		return lookupString(act, key);
	}

	public String getRequestUrl(int act, String key) {
		return lookupString(act, key);
	}
}
