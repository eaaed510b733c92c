/*
 * Builds request packets as a 64-byte header followed by an optional body that is serialized to
 * JSON and then compressed or encrypted according to the mode byte. Both build paths transform the
 * body with encryptPayload, take its MD5 hex digest and pass that digest to fillHeader. fillHeader
 * writes the session key, command, mode, serial, a random digest slice and the app id into one
 * header buffer per builder. That buffer is overwritten and returned on every call, so any field
 * that is not rewritten keeps its earlier value.
 */
package com.nd.commplatform.request;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPacketBuilder {

	/**
	 * Returned directly by fillHeader and buildDefaultPacket, so a caller holding a header-only
	 * packet must copy it before this builder builds again.
	 */
	private byte[] header = new byte[64];
	private byte mode = 0;
	private short serial;
	private Context context;

	public RequestPacketBuilder(byte mode, short serial, Context context) {
		this.mode = mode;
		this.serial = serial;
		this.context = context;
	}

	public byte[] buildParamPacket(HashMap<String, String> params) {
		byte[] result = null;
		byte[] controlField = null;
		// Null or empty params give a null body, so the result is the 64-byte header alone with no
		// digest segment.
		byte[] bodyBytes = serializeParams(params);
		if (bodyBytes != null) {
			bodyBytes = encryptPayload(bodyBytes);
		}
		// An empty transformed body also gets the no-digest header, but it is still appended
		// below, which yields a fresh 64-byte copy.
		if (bodyBytes == null || bodyBytes.length <= 0) {
			controlField = buildDefaultPacket();
		} else {
			String hex = ByteTransform.md5Hex(bodyBytes);
			controlField = fillHeader(hex);
		}
		if (bodyBytes == null) {
			return controlField;
		}
		result = new byte[controlField.length + bodyBytes.length];
		System.arraycopy(controlField, 0, result, 0, controlField.length);
		System.arraycopy(bodyBytes, 0, result, controlField.length, bodyBytes.length);
		return result;
	}
	
	public byte[] buildDefaultPacket() {
		String field = null;
		return fillHeader(field);
	}

	public byte[] buildBodyPacket(HashMap<String, String> params) {
		return buildParamPacket(params);
	}

	public byte[] buildBodyPacket(byte[] body) {
		byte[] result = null;
		body = encryptPayload(body);
		String digest = ByteTransform.md5Hex(body);
		byte[] controlField = fillHeader(digest);
		if (body == null) {
			return controlField;
		}
		result = new byte[controlField.length + body.length];
		System.arraycopy(controlField, 0, result, 0, controlField.length);
		System.arraycopy(body, 0, result, controlField.length, body.length);
		return result;
	}

	private byte[] serializeParams(HashMap<String, String> params) {
		if (params == null || params.isEmpty()) {
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				json.put((String) entry.getKey(), entry.getValue());
			}
			String jsonStr = json.toString();
			if (jsonStr.length() > 0) {
				return jsonStr.getBytes("utf-8");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mode 0 passes data through; 1 compresses, 2 AES-encrypts, 3 compresses then encrypts, and 4
	 * uses the device-specific routine. Any other mode, or any exception, returns the input
	 * unchanged.
	 */
	public byte[] encryptPayload(byte[] data) {
		if (this.mode == 0) {
			return data;
		}
		try {
			// The cipher is built before the mode is checked, so an exception here also sends
			// modes 1 and 4 to the unchanged-data fallback.
			AesCipher aesCipher = new AesCipher(DeviceUtils.getCipherKey());
			if (this.mode == 1) {
				return DeviceUtils.compress(data);
			} else if (this.mode == 2) {
				return aesCipher.encrypt(data);
			} else if (this.mode == 3) {
				byte[] zipData = DeviceUtils.compress(data);
				return aesCipher.encrypt(zipData);
			} else if (this.mode == 4) {
				return DeviceUtils.encryptForDevice(data, context);
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	// Header layout: session id (0-31), command (32-33), mode (34), serial (35-36),
	// random offset (37), field segment at that offset (38-41), app id (42-45).
	public byte[] fillHeader(String field) {
		writeHeaderKey(SessionState.sessionId);
		writeCommand((short) 1);
		writeMode(this.mode);
		writeSerial(this.serial);
		// The random offset is stored at byte 37 and used to pick four digest characters for bytes
		// 38-41; a null field leaves those bytes as they were.
		copyHeaderSegment(field, writeRandomOffset());
		writeSessionId();
		return header;
	}

	/**
	 * Copies the key's default-charset bytes starting at index 0 without clearing the rest; a null
	 * key leaves bytes 0-31 unchanged.
	 */
	private void writeHeaderKey(String key) {
		if (key != null) {
			byte[] keyBytes = key.getBytes();
			System.arraycopy(keyBytes, 0, header, 0, keyBytes.length);
		} 
	}

	private void writeCommand(short command) {
		byte[] commandBytes = ByteUtil.toLittleEndianBytes(command);
		header[32] = commandBytes[0];
		header[33] = commandBytes[1];
	}

	private void writeMode(byte mode) {
		// A mode of -1 leaves byte 34 as last written, which is 0 for a fresh builder.
		if (mode == -1) {
			return;
		}
		header[34] = mode;
	}

	private void writeSerial(short serial) {
		byte[] flowBytes = ByteUtil.toLittleEndianBytes(serial);
		header[35] = flowBytes[0];
		header[36] = flowBytes[1];
	}

	private int writeRandomOffset() {
		// Yields 0 to 28, so offset+4 never exceeds 32; for a 32-character digest, offset 28 takes
		// characters 28-31.
		int random = (int) (Math.random() * 29.0);
		header[37] = (byte) random;
		return random;
	}

	private void copyHeaderSegment(String text, int index) {
		if (text == null) {
			return;
		}
		// Shorter text is skipped without notice, keeping the previous bytes 38-41.
		if (text.length() >= index + 4) {
			String segment = text.substring(index, index + 4);
			System.arraycopy(segment.getBytes(), 0, header, 38, 4);
		} 
	}

	private void writeSessionId() {
		byte[] sessionBytes = ByteUtil.toLittleEndianBytes(SessionState.appId);
		header[42] = sessionBytes[0];
		header[43] = sessionBytes[1];
		header[44] = sessionBytes[2];
		header[45] = sessionBytes[3];
	} 

}
