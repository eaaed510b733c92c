package com.nd.commplatform.request;

import android.content.Context;

/**
 * Picks the address a command is sent to: the address held in the ServiceConfig / ServerKind
 * field the request passes as key, used as it stands (nothing is decoded).
 */
public class ServerConfigCache {

	private static ServerConfigCache instance;

	/**
	 * Synchronized so that two threads calling at once still get one instance.
	 */
	public static synchronized ServerConfigCache getInstance() {
		if (instance == null) {
			instance = new ServerConfigCache();
		}
		return instance;
	}

	/**
	 * Nothing to set up: no per-act addresses are kept, the lookups hand back the key.
	 */
	public static void init(Context context) {
	}

	public static void setDebugUrlLoaded(boolean loaded) {
	}

	/**
	 * act is ignored, and key is handed back as it stands, so the value of the field the caller
	 * passes is the address used.
	 */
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
