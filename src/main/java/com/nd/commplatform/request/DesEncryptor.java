/*
 * Encrypts byte arrays with Triple DES in CBC mode with PKCS7 padding, using the class's fixed key
 * and IV. The constructor builds the SecretKey once, and each encrypt call creates its own Cipher
 * from it. If key setup throws, the stack trace is printed and the constructor still returns.
 */
package com.nd.commplatform.request;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class DesEncryptor {
	// Placeholder: the real 24-byte key goes here
	private static final byte[] KEY_BYTES = new byte[24];

	// Placeholder: the real 8-byte IV goes here
	private static final byte[] IV_BYTES = new byte[8];
	
	private SecretKey secretKey;
	private SecretKeyFactory keyFactory;
	private KeySpec keySpec;
	private String transformation = "DESede/CBC/PKCS7Padding"; ;
	
	
	public DesEncryptor() {
		initCipherKey(KEY_BYTES);
	}
	
	private void initCipherKey(byte[] keyBytes) {
		try {
			keyFactory = SecretKeyFactory.getInstance("DESede");
			// The key is padded first because DESedeKeySpec throws InvalidKeyException for fewer
			// than 24 bytes.
			keySpec = new DESedeKeySpec(padKeyTo24(keyBytes));
			secretKey = keyFactory.generateSecret(keySpec);
		} catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Shorter keys get zero bytes appended, e.g. a 16-byte key gains 8 zeros; keys of 24 bytes or
	 * more come back unchanged, and DESedeKeySpec uses only their first 24.
	 */
	private byte[] padKeyTo24(byte[] keyBytes) {
		int len = keyBytes.length;
		if (keyBytes.length < 24) {
			byte[] newByte = new byte[24];
			byte[] addBytes = new byte[24-len];
			for (int i = 0; i < (24-len); ++i) {
				addBytes[i] = 0;
			}
			System.arraycopy(keyBytes, 0, newByte, 0, len);
			System.arraycopy(addBytes, 0, newByte, len, 24-len);
			keyBytes = newByte;
		}
		return keyBytes;
	}
	
	public byte[] encrypt(byte[] source) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		IvParameterSpec iv = new IvParameterSpec(IV_BYTES);
		// PKCS7 always adds 1 to 8 bytes, so 20 input bytes encrypt to 24 and 16 bytes also to 24.
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE,secretKey,iv);
		return cipher.doFinal(source);
	}
	

}
