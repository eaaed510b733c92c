package com.nd.commplatform.request;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5) encryption with a public key given as the hex text of its modulus, exponent
 * 65537. Returns null when the key or the data cannot be used.
 */
public class RsaUtils {

	private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

	public static byte[] encrypt(String hexModulus, byte[] data) {
		if (hexModulus == null || data == null) {
			return null;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(hexModulus, 16), PUBLIC_EXPONENT));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS#1 v1.5 padding takes 11 bytes, so longer data fails and gives null. A 1024-bit
			// key takes at most 128 - 11 = 117 bytes.
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
