/*
 * Encrypts and decrypts bytes or strings with Triple-DES in CBC mode. The key is either generated
 * at random, or built from caller bytes or a string and zero-padded to 24 bytes. Every encrypt and
 * decrypt call derives its IV from that same key, so ciphertext from one instance decrypts with
 * any instance built from the same key bytes. Strings are converted with the charset field in both
 * directions. getKeyBytes exposes the key, so a generated key can be stored and reused.
 */
package com.nd.commplatform.request;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Triple-DES (CBC) cipher helper; the IV is taken from the first 8 key bytes.
 */
public class AesCipher {
	
	/**
	 * Stays null when key generation or building throws, because those exceptions are only
	 * printed; encrypt and decrypt then dereference it.
	 */
	private SecretKey secretKey;
	
	private KeySpec keySpec;

	private SecretKeyFactory keyFactory;
	
	private String transformation = "DESede/CBC/PKCS7Padding";
	
	private String charset = "utf-8";
	
	public AesCipher() {
		
		try {
			// Random key; it must be read back with getKeyBytes, or data encrypted here cannot be
			// decrypted by another instance.
			secretKey = KeyGenerator.getInstance("DESede").generateKey();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	public AesCipher(byte[] keyBytes) {
		
		initKey(keyBytes);
	}
	
	public AesCipher(String key) {
		
		try {
			// Encodes with the field initializer's utf-8, since setCharset can only run after
			// construction; a later setCharset does not change this key.
			initKey(key.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private void initKey(byte[] keyBytes) {
		
		try {
			keyFactory = SecretKeyFactory.getInstance("DESede");
			// DESedeKeySpec reads only the first 24 bytes, so key bytes beyond 24 have no effect,
			// and padding keeps shorter keys from being rejected.
			keySpec = new DESedeKeySpec(padKey(keyBytes));
			secretKey = keyFactory.generateSecret(keySpec);
			
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	// Zero-pads keys shorter than 24 bytes
	private byte[] padKey(byte[] keyBytes) {
		// Example: a 16-byte key becomes 24 bytes with bytes 16 to 23 set to zero, while a 30-byte
		// key is returned as is.
		int keySize = keyBytes.length;
		if (keyBytes.length < 24) {
			byte[] fullKeyBytes = new byte[24];
			byte[] appendKeyBytes = new byte[24 - keySize];
			for (int i=0; i<24-keySize; i++) {
				appendKeyBytes[i] = 0;
			}
			System.arraycopy(keyBytes, 0, fullKeyBytes, 0, keySize);
			System.arraycopy(appendKeyBytes, 0, fullKeyBytes,
					keySize, 24-keySize);
			keyBytes = fullKeyBytes;
		}
		
		return keyBytes;
	}

	public byte[] encrypt(byte[] data) 
			throws 
			   InvalidAlgorithmParameterException, 
			   InvalidKeyException, 
			   NoSuchAlgorithmException,
               BadPaddingException, 
               IllegalBlockSizeException, 
               NoSuchPaddingException {
		
		IvParameterSpec iv = createIv(secretKey.getEncoded());
		// A new Cipher is made on each call, so calls share no cipher state.
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
		return cipher.doFinal(data);
	}
	
	public byte[] encryptString(String input) 
			throws 
			   UnsupportedEncodingException, 
			   InvalidAlgorithmParameterException, 
			   InvalidKeyException, 
			   NoSuchAlgorithmException,
               BadPaddingException, 
               IllegalBlockSizeException, 
               NoSuchPaddingException {
		
		return encrypt(input.getBytes(charset));
	}
	
	private static IvParameterSpec createIv(byte[] keyBytes) {
		
		byte[] iv = new byte[8];
		// A DESede key encodes to 24 bytes, so copying 8 stays in range; the IV is the same on
		// every call, which lets decrypt reproduce the IV that encrypt used.
		System.arraycopy(keyBytes, 0, iv, 0, 8);
		return new IvParameterSpec(iv);
	}
	
	public byte[] decrypt(byte[] data) 
			throws 
			   InvalidAlgorithmParameterException, 
			   InvalidKeyException, 
			   NoSuchAlgorithmException,
               BadPaddingException, 
               IllegalBlockSizeException, 
               NoSuchPaddingException {
		
		IvParameterSpec iv = createIv(secretKey.getEncoded());
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
		// doFinal removes the padding; a wrong key or altered data usually surfaces here as
		// BadPaddingException.
		return cipher.doFinal(data);
	}
	
	public String decryptToString(byte[] data) 
			throws 
			   UnsupportedEncodingException, 
			   InvalidAlgorithmParameterException, 
			   InvalidKeyException, 
			   NoSuchAlgorithmException,
               BadPaddingException, 
               IllegalBlockSizeException, 
               NoSuchPaddingException {
		byte[] result = decrypt(data);
		
		int i = 30;
		// Decodes with the current charset, which must match the one used when the data was
		// encrypted.
		return new String(result, charset);
	}
	
	public byte[] getKeyBytes() {
		return secretKey.getEncoded();
	}
	
	public String getCharset() {
		return charset;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
}
