/*
 * Stand-in for the platform's server, used by the tests and the example only; not part of the library.
 * The codec: reads the request packet the library builds (64-byte header, body plain, gzip, Triple-DES
 * or both) and writes the response packet it reads (32-byte header, plain JSON body), plus the small
 * JSON reader/writer the stand-in uses.
 */
package com.nd.commplatform.stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PacketCodec {

	/** A request packet as read off the wire. */
	static final class Packet {
		String sessionId;
		int mode;
		int act;
		int appId;
		/** The body as the library sent it (after the header). */
		byte[] rawBody;
		/** The body as plain UTF-8 text, or null when it could not be read. */
		String text;
	}

	private static final Random RANDOM = new Random();

	private PacketCodec() {
	}

	/** True when the bytes carry the request header the library writes (bytes 32-33 = 1, mode 0-4). */
	static boolean isPacket(byte[] data) {
		return data != null && data.length >= 64 && data[32] == 1 && data[33] == 0
				&& data[34] >= 0 && data[34] <= 4 && (data[37] & 0xff) <= 28;
	}

	/**
	 * Reads the header and the body. The body is taken plain when it already reads as JSON (on a
	 * plain JVM the library sends mode 2/3 bodies unencrypted), else gunzipped and/or decrypted with
	 * the key as the header's mode says. Returns null when the MD5 fragment does not match.
	 */
	static Packet read(byte[] data, String appKey) {
		Packet p = new Packet();
		int end = 0;
		while (end < 32 && data[end] != 0) {
			end++;
		}
		p.sessionId = new String(data, 0, end, StandardCharsets.US_ASCII);
		p.mode = data[34];
		p.act = (data[35] & 0xff) | ((data[36] & 0xff) << 8);
		p.appId = (data[42] & 0xff) | ((data[43] & 0xff) << 8) | ((data[44] & 0xff) << 16) | ((data[45] & 0xff) << 24);
		p.rawBody = new byte[data.length - 64];
		System.arraycopy(data, 64, p.rawBody, 0, p.rawBody.length);
		if (p.rawBody.length > 0) {
			int r = data[37] & 0xff;
			String fragment = new String(data, 38, 4, StandardCharsets.US_ASCII);
			if (!md5Hex(p.rawBody).substring(r, r + 4).equalsIgnoreCase(fragment)) {
				return null;
			}
			p.text = decodeBody(p.rawBody, p.mode, appKey);
		} else {
			p.text = "";
		}
		return p;
	}

	static String decodeBody(byte[] body, int mode, String appKey) {
		if (mode == 0 || readsAsJson(body)) {
			return utf8(body);
		}
		if (mode == 1) {
			byte[] plain = gunzip(body);
			return plain == null ? null : utf8(plain);
		}
		if ((mode == 2 || mode == 3) && appKey != null) {
			for (byte[] plain : decryptAll(body, appKey)) {
				if (mode == 3) {
					plain = gunzip(plain);
				}
				if (plain != null && readsAsJson(plain)) {
					return utf8(plain);
				}
			}
		}
		return null;
	}

	/** Builds the response packet: encrypt type 0, act echoed, result code, MD5 offset and fragment, body. */
	static byte[] reply(int act, int code, byte[] body) {
		byte[] out = new byte[32 + body.length];
		out[0] = 0;
		out[1] = (byte) act;
		out[2] = (byte) (act >> 8);
		out[3] = (byte) code;
		out[4] = (byte) (code >> 8);
		out[5] = (byte) (code >> 16);
		out[6] = (byte) (code >> 24);
		int k = RANDOM.nextInt(29);
		out[7] = (byte) k;
		byte[] fragment = md5Hex(body).substring(k, k + 4).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(fragment, 0, out, 8, 4);
		System.arraycopy(body, 0, out, 32, body.length);
		return out;
	}

	/** The app key as the library's cipher uses it: UTF-8 bytes, zero-padded (or cut) to 24 bytes. */
	static byte[] keyBytes(String appKey) {
		byte[] raw = appKey.getBytes(StandardCharsets.UTF_8);
		byte[] key = new byte[24];
		System.arraycopy(raw, 0, key, 0, Math.min(24, raw.length));
		return key;
	}

	/**
	 * Decrypts with the app key; the IV is the first 8 bytes of the key as the library's key factory
	 * hands it back: raw, or with the DES parity bits set. One result per IV that decrypts.
	 */
	static List<byte[]> decryptAll(byte[] data, String appKey) {
		byte[] key = keyBytes(appKey);
		List<byte[]> out = new ArrayList<>();
		for (byte[] iv : new byte[][] { copy8(key), copy8(withParity(key)) }) {
			byte[] plain = decrypt(data, key, iv);
			if (plain != null) {
				out.add(plain);
			}
		}
		return out;
	}

	private static byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] withParity(byte[] key) {
		byte[] out = key.clone();
		for (int i = 0; i < out.length; i++) {
			int b = out[i] & 0xfe;
			out[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
		}
		return out;
	}

	private static byte[] copy8(byte[] key) {
		byte[] iv = new byte[8];
		System.arraycopy(key, 0, iv, 0, 8);
		return iv;
	}

	static byte[] gunzip(byte[] data) {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	static String md5Hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String utf8(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	private static boolean readsAsJson(byte[] data) {
		String s = utf8(data).trim();
		if (!s.startsWith("{") && !s.startsWith("[")) {
			return false;
		}
		try {
			parseJson(s);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	// ---- JSON: objects become LinkedHashMap, arrays ArrayList, every scalar a String (null stays null)

	static Object parseJson(String text) {
		int[] pos = { 0 };
		Object v = readValue(text, pos);
		skipSpace(text, pos);
		if (pos[0] != text.length()) {
			throw new IllegalArgumentException("trailing text at " + pos[0]);
		}
		return v;
	}

	private static Object readValue(String s, int[] pos) {
		skipSpace(s, pos);
		if (pos[0] >= s.length()) {
			throw new IllegalArgumentException("end of text");
		}
		char c = s.charAt(pos[0]);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<>();
			pos[0]++;
			skipSpace(s, pos);
			if (s.charAt(pos[0]) == '}') {
				pos[0]++;
				return map;
			}
			while (true) {
				skipSpace(s, pos);
				String key = readString(s, pos);
				skipSpace(s, pos);
				expect(s, pos, ':');
				map.put(key, readValue(s, pos));
				skipSpace(s, pos);
				if (s.charAt(pos[0]) == ',') {
					pos[0]++;
				} else {
					expect(s, pos, '}');
					return map;
				}
			}
		}
		if (c == '[') {
			List<Object> list = new ArrayList<>();
			pos[0]++;
			skipSpace(s, pos);
			if (s.charAt(pos[0]) == ']') {
				pos[0]++;
				return list;
			}
			while (true) {
				list.add(readValue(s, pos));
				skipSpace(s, pos);
				if (s.charAt(pos[0]) == ',') {
					pos[0]++;
				} else {
					expect(s, pos, ']');
					return list;
				}
			}
		}
		if (c == '"') {
			return readString(s, pos);
		}
		int start = pos[0];
		while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
			pos[0]++;
		}
		String word = s.substring(start, pos[0]);
		if (word.equals("null")) {
			return null;
		}
		if (word.equals("true") || word.equals("false") || word.matches("-?[0-9][0-9.eE+-]*")) {
			return word;
		}
		throw new IllegalArgumentException("bad value at " + start);
	}

	private static String readString(String s, int[] pos) {
		expect(s, pos, '"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = s.charAt(pos[0]++);
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = s.charAt(pos[0]++);
			switch (e) {
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
				pos[0] += 4;
				break;
			default: sb.append(e); break;
			}
		}
	}

	private static void skipSpace(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
			pos[0]++;
		}
	}

	private static void expect(String s, int[] pos, char c) {
		if (pos[0] >= s.length() || s.charAt(pos[0]) != c) {
			throw new IllegalArgumentException("expected " + c + " at " + pos[0]);
		}
		pos[0]++;
	}

	/** Writes maps as objects (leaving out null values), lists as arrays and every other value as a JSON string. */
	static String toJson(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (!first) {
					sb.append(',');
				}
				first = false;
				writeString(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			writeString(sb, String.valueOf(v));
		}
	}

	private static void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
