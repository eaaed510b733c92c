package com.nd.commplatform.request;

/**
 * Hex text of bytes (upper case) and back; null gives null.
 */
public class HexUtils {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] text = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops sign extension. Example: byte 0xFF shifted right is -1, masked to 15,
			// giving "F".
			text[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0F];
			text[i * 2 + 1] = DIGITS[bytes[i] & 0x0F];
		}
		return new String(text);
	}

	public static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		// An odd last character is ignored: "ABC" gives the single byte 0xAB. Lower-case digits
		// also parse.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
