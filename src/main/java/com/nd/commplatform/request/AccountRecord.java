/*
 * Holds an account's name and sign as plain strings and converts them to and from JSON whose
 * "name" and "sign" values are AesCipher output written as hex, all under one fixed key.
 * Encryption and decryption failures are printed and turn the field into an empty string instead
 * of throwing.
 */
package com.nd.commplatform.request;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRecord {

	private String name;
	private String sign;
	
	private static final String KEY = "ACCOUNT_CIPHER_KEY"; 

	public AccountRecord(String name, String sign) {
		this.name = name;
		this.sign = sign;
	}
	
	public AccountRecord(JSONObject json) {
		// A missing key reads as "", which decrypt passes back unchanged, so incomplete JSON gives
		// empty fields rather than nulls.
		this.name = decrypt(json.optString("name", ""));
		this.sign = decrypt(json.optString("sign", ""));
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", encrypt(this.name));
			json.put("sign", encrypt(this.sign));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	public AccountRecord matchName(String name) {
		if (this.name.equals(name)) {
			return this;
		}
		
		return null;
	}

	public String getName() {
		return name;
	}

	public String getSign() {
		return sign;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setSign(String sign) {
		this.sign = sign;
	}
	
	@Override
	public String toString() {
		return "Account [mName=" + name
				+ ", mSign=" + sign + "]";
	}
	
	private static String encrypt(String value) {
		// Null or empty values are stored as "" without encryption.
		if (TextUtils.isEmpty(value)) {
			return "";
		}
		
		AesCipher cb = new  AesCipher(KEY);
		
		try {
			// getBytes uses the platform default charset, as does new String in decrypt, so both
			// ends need the same default for text to round-trip.
			return HexUtils.bytesToHex(cb.encrypt(value.getBytes()));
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
		
		return "";
	}
	
	private static String decrypt(String value) {
		if (TextUtils.isEmpty(value)) {
			return "";
		}
		
		AesCipher cb = new  AesCipher(KEY);
		
		try {
			// Bad hex or undecryptable data is caught below and yields "".
			return new String(cb.decrypt(HexUtils.hexToBytes(value)));
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
}
