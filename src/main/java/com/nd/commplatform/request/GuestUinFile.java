/*
 * Keeps a guest uin value in an encrypted file under the app's private "guest_uin" directory,
 * named from a hash of the device id, the package name and a fixed suffix. writeGuestFile encrypts
 * the decoded marker followed by SessionState.uin and replaces the file. readEncryptedFile reads
 * the whole file and decrypts it, and readStoredVersion checks for the marker and parses the rest
 * as an int. hasGuestUin combines the file's existence with that parse. The path is computed once
 * and cached in a static field, so the first Context passed in fixes it for the process.
 */
package com.nd.commplatform.request;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class GuestUinFile {
	private final static String MARKER_PREFIX = "988A9A8C8BA08A9691C5";
	/**
	 * Null until the first getGuestFilePath call, and never reset afterwards.
	 */
	private static String cachedFilePath = null;
	public static boolean hasGuestUin(Context context) {
		if (new File(getGuestFilePath(context)).exists()) {
			
			if (-1 != readStoredVersion(context)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns 0 when the file is missing, empty or unreadable, lacks the marker, or holds a
	 * non-numeric suffix. For example, decrypted text made of the marker followed by "12345"
	 * yields 12345.
	 */
	public static int readStoredVersion(Context context) {
		try {
			byte[] markerAndVersion = readEncryptedFile(getGuestFilePath(context));
			if (markerAndVersion == null || markerAndVersion.length == 0) {
				return 0;
			}
			String markerAndVersionDecrypted = new String(
					GuestUinFile.readEncryptedFile(getGuestFilePath(context)));
			String markerPrefix = DeviceUtils.decodeString(MARKER_PREFIX);
			if (!markerAndVersionDecrypted.startsWith(markerPrefix)) {
				return 0;
			}
			String sVersion = markerAndVersionDecrypted.substring(
					markerPrefix.length());
			return Integer.parseInt(sVersion);
				
		}
		catch (Exception e) {}
		return 0;
	}
	
	public static void deleteGuestFile(Context context) {
		File guestFile = new File(getGuestFilePath(context));
		if (guestFile.exists()) {
			guestFile.delete();
		}
	}
	
	public static void writeGuestFile(Context context) {
		String currentVersionString = SessionState.uin;
		// Any exception from encrypting or writing is swallowed, so callers get no signal. If the
		// failure comes after the delete, the old file is already gone.
		AesCipher desCipher = new AesCipher("GUEST_KEY_PLACEHOLDER");
		try {
			byte[] bytes;
			bytes = desCipher.encryptString(
					DeviceUtils.decodeString(MARKER_PREFIX) + currentVersionString);
			
			File guestFile = new File(GuestUinFile.getGuestFilePath(context));
			if (guestFile.exists()) {
				guestFile.delete();
			}
			
			// mkdir creates only the last directory level; Context.getDir has already created the
			// base directory.
			guestFile.getParentFile().mkdir();
			guestFile.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(guestFile);
			fos.write(bytes);
			fos.flush();
			fos.close();
		} catch (InvalidKeyException e1) {
			// 此处的异常不需要处理
		} catch (NoSuchPaddingException e1) {
			// 此处的异常不需要处理
		} catch (NoSuchAlgorithmException e1) {
			// 此处的异常不需要处理
		} catch (BadPaddingException e1) {
			// 此处的异常不需要处理
		} catch (IllegalBlockSizeException e1) {
			// 此处的异常不需要处理
		} catch (Exception e) {
			// 此处的异常不需要处理
		}
	}
	
	/**
	 * Concatenates the file from 1024-byte reads. A 1500-byte file arrives as chunks of 1024 and
	 * 476, copied into arrays of 1024 and then 1500 bytes.
	 */
	private static byte[] readEncryptedFile(String path) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(path));
			byte[] read = null;
			byte[] b = new byte[1024];
			int n;  
			while ((n = fis.read(b)) != -1) {
				if (null == read) {
					read = new byte[n];
					System.arraycopy(b, 0, read, 0, n);
				} else {
					byte[] nRead = new byte[read.length + n];
					System.arraycopy(read, 0, nRead, 0, read.length);
					System.arraycopy(b, 0, nRead, read.length, n);
					read = nRead;
				}
			}
			// An empty or missing file yields null rather than an empty array.
			if (null == read || read.length <= 0) {
				return null;
			}
			AesCipher desCipher = new AesCipher("GUEST_KEY_PLACEHOLDER");
			// If decryption throws, the raw bytes read from the file are returned instead.
			try {
				read = desCipher.decrypt(read);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return read;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
	
	private static String getGuestFilePath(Context context) {
		if (null == cachedFilePath) {
			File baseDir = context.getDir("guest_uin", Context.MODE_PRIVATE);
			String fileName = GuestUinFile.encodeBytes(
					(DeviceUtils.getDeviceId(context) + context.getPackageName() + 
						"_guest_uin").getBytes()) + ".txt";
			cachedFilePath = new File(baseDir, fileName).getAbsolutePath();
		}
		return cachedFilePath;
	}
	
	/**
	 * Returns null for null input; otherwise the hex text from ByteTransform.md5Hex.
	 */
	private static String encodeBytes(byte[] srcBytes) {
        if (null == srcBytes) {
            return null;
        }
        ByteTransform md5 = new ByteTransform();
        return md5.md5Hex(srcBytes);
    }

}
