package com.nd.commplatform.request;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * MD5 of bytes, raw or as lower-case hex; null gives null.
 */
public class ByteTransform {

	public static byte[] md5(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable.
		return null;
	}

	public static String md5Hex(byte[] data) {
		String hex = HexUtils.bytesToHex(md5(data));
		// Locale.US keeps lower-casing of the letters a to f free of locale rules.
		return hex == null ? null : hex.toLowerCase(Locale.US);
	}
}
