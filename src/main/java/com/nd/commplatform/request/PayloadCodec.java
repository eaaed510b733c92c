package com.nd.commplatform.request;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes the login snapshot the game gets as its token (NdCommplatform.getToken): a UTF-8 JSON
 * object {"AppId","Token","SessionId","Data"} with string values; null fields are left out.
 */
public class PayloadCodec {

	public static class Payload {
		/** App id. */
		public int code;
		/** Login token. */
		public String token;
		/** Session id. */
		public String extra;
		/** Login data. */
		public String body;
	}

	public static byte[] encode(Payload payload) {
		try {
			JSONObject json = new JSONObject();
			// The app id goes as text, like the other values.
			json.put("AppId", String.valueOf(payload.code));
			// A null field is left out: org.json drops a key put with a null value.
			json.put("Token", payload.token);
			json.put("SessionId", payload.extra);
			json.put("Data", payload.body);
			return json.toString().getBytes(ServiceConfig.charsetUtf8);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when encoding failed; the caller gets null instead of bytes.
		return null;
	}
}
