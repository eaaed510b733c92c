package com.nd.commplatform.request;

import android.util.Base64;

/**
 * Standard Base64 of the image payloads.
 */
public class Base64Util {

	public static String encode(byte[] data) {
		// NO_WRAP keeps the output on one line, with no line breaks inserted.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
