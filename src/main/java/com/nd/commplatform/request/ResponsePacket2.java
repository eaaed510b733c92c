/*
 * Parses a response packet made of a 32-byte header, which gives the body encoding, command,
 * session id and a check offset, followed by the body. The constructor splits the header from the
 * body and compares four header characters against a slice of the body's MD5 hex to set valid. The
 * body accessors decrypt and decode again on each call. getJsonBody caches the parsed object in
 * json, which getStringField and getArrayField fill lazily and then reuse.
 */
package com.nd.commplatform.request;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponsePacket2 {

	private byte[] header = new byte[32];
	private byte[] body = null;
	private byte encryptType;
	private short command;
	private int sessionId;
	private String message;
	private byte checkOffset;
	private boolean valid = false;
	private JSONObject json = null;

	public ResponsePacket2(byte[] data) {
		parsePacket(data);
	}

	/**
	 * Reverses the request encodings for types 0-3: 1 decompresses, 2 decrypts, and 3 decrypts
	 * then decompresses. Other types, an exception, or an empty body return the stored body as it
	 * is.
	 */
	public byte[] decryptBody() {
		if (body == null || body.length == 0) {
			return body;
		}
		if (encryptType == 0) {
			return body;
		}
		try {
			AesCipher localAes = new AesCipher(DeviceUtils.getCipherKey());
			if (encryptType == 1) {
				return DeviceUtils.decompress(body);
			} else if (encryptType == 2) {
				return localAes.decrypt(body);
			} else if (encryptType == 3) {
				byte[] aesDecrypted = localAes.decrypt(body);
				return DeviceUtils.decompress(aesDecrypted);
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
		return body;
	}

	public String getBodyText() {
		try {
			byte[] decrypted = decryptBody();
			if (decrypted == null || decrypted.length == 0) {
				return null;
			}
			String result = new String(decrypted, "utf-8");
			return result;
		} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
			localUnsupportedEncodingException.printStackTrace();
		}
		return null;
	}

	/**
	 * Reparses on every call; on a parse error json keeps its previous value, which is null unless
	 * an earlier parse succeeded.
	 */
	public JSONObject getJsonBody() {
		String bodyText = getBodyText();
		if (bodyText == null) {
			return null;
		}
		try {
			json = new JSONObject(bodyText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public String getPayloadText() {
		String text = getBodyText();
		if (text == null) {
			return null;
		} else {
			return text;
		}
	}

	public String getStringField(String key) {
		try {
			// Parses only when no object is cached, so later calls reuse the first successful
			// parse.
			if (json == null) {
				getJsonBody();
			}
			if (json == null) {
				return null;
			}
			// A missing key and a JSON null both give null here instead of an exception.
			if (json.isNull(key)) {
				return null;
			}
			String v = json.getString(key);
			return v;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public JSONArray getArrayField(String field) {
		try {
			if (json == null) {
				getJsonBody();
			}
			if (json == null) {
				return null;
			}
			if (json.isNull(field)) {
				return null;
			}
			JSONArray localJSONArray = json.getJSONArray(field);
			return localJSONArray;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public byte getEncryptType() {
		return encryptType;
	}
	
	public int getCommand() {
		return command;
	}

	public int getSessionId() {
		return sessionId;
	}

	public String getMessage() {
		return message;
	}
	
	public byte getCheckOffset() {
		return checkOffset;
	}
	
	public boolean isValid() {
		return valid;
	}

	private void parsePacket(byte[] packet) {
		// Packets under 32 bytes leave body null, valid false and every header field zero.
		if (packet.length < 32) {
			return;
		}
		body = new byte[packet.length - 32];
		System.arraycopy(packet, 0, header, 0, 32);
		System.arraycopy(packet, 32, body, 0, body.length);
		readEncryptType();
		readCommand();
		readSessionId();
		readCheckOffset();
		verifyChecksum();
	}

	private void readEncryptType() {
		this.encryptType = header[0];
	}

	private void readCommand() {
		byte[] cmdBytes = new byte[2];
		System.arraycopy(header, 1, cmdBytes, 0, 2);
		this.command = ByteUtil.readLittleEndianShort(cmdBytes);
	}

	private void readSessionId() {
		byte[] sessionBytes = new byte[4];
		System.arraycopy(header, 3, sessionBytes, 0, 4);
		this.sessionId = ByteUtil.readLittleEndianInt(sessionBytes);
	}

	private void readCheckOffset() {
		this.checkOffset = header[7];
	}

	// Header bytes 8-11 must match four characters of the body digest, taken at the check offset.
	private void verifyChecksum() {
		// An empty body is marked valid, but the comparison below still runs.
		if (body == null || body.length == 0) {
			valid = true;
		}
		String calculated = computeChecksum();
		byte[] headerBytes = new byte[4];
		headerBytes[0] = header[8];
		headerBytes[1] = header[9];
		headerBytes[2] = header[10];
		headerBytes[3] = header[11];
		String headerText = new String(headerBytes);
		if (headerText.equalsIgnoreCase(calculated)) {
			valid = true;
		}
	}

	private String computeChecksum() {
		try {
			byte[] bMd5 = ByteTransform.md5(body);
			String md5HexStr = HexUtils.bytesToHex(bMd5);
			// With checkOffset 5, hex characters 5-8 are compared to header bytes 8-11. For a
			// 32-character digest, a negative offset or one above 28 makes substring throw, so
			// null comes back and the comparison fails.
			return md5HexStr.substring(checkOffset, checkOffset + 4);
		} catch (Exception e) {
			return null;
		}
	}
}
