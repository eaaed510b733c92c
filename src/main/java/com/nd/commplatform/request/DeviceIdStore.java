/*
 * Produces a per-device identifier: a random UUID prefixed with a decoded marker, kept
 * AES-encrypted as hex in a file on external storage when it is mounted, or in an app-private file
 * otherwise. Each file is paired with a last-modified time saved in SharedPreferences, and loadId
 * only trusts a file whose time still matches, returning null otherwise. getDeviceId returns
 * DeviceUtils' fallback id when isStoreAvailable holds; otherwise it scrambles the loaded id with
 * random characters. Every file name, path, preference key and cipher key is kept encoded and
 * passed through DeviceUtils.decode before use.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 这个类用于存储和读取Anroid设备Id的功能
 * 
 */
public class DeviceIdStore {
	
	private String key = "9C9092D1919BD1";
	
	private String internalFileName = "919BA08C9A9C8C";
	private String markerPrefix = "D09B9E8B9ED09B9E8B9ED0";
	private String markerSuffix = "D09996939A8CD0919BA08C9A9C8C";
	
	private String defaultStoragePath = "D08C9B9C9E8D9B";
	private String storageDirName = "919B9C9092928F939E8B99908D92";
	private String externalFileName = "968B87";
	
	private String prefsName = "919BA0988A96";
	private String timeKey = "8C9B9C9E8D9BAB96929A";
	private String modTimeKey = "9E8F8FAB96929A";
	
	private static String checkValueA = "CCCECFCDC9CFCFCFCFCFCFCFCFCFCF";
	private static String checkValueB = "CFCFCFCFCFCFCFCFCFCFCFCFCFCFCF";
	
	private static final int defaultFlag = 0;
	
	public String getDeviceId(Context context) {
		
		if ( !isStoreAvailable(context)) {
			
			return DeviceUtils.getFallbackId(context);
		}
		
		String deviceId = loadId(context);
		if (deviceId == null) {
			
			// Null here means loadId rejected a file whose recorded time disagrees, refused an
			// unrecorded internal file, or failed to generate or decrypt.
			return null;
		} else {
			
			// Two random characters follow every second character; for example "abcd" becomes "ab"
			// + two random chars + "cd" + two random chars, so 4 chars grow to 8 and 5 chars grow
			// to 9.
			StringBuffer newId = new StringBuffer();
			for (int i = 0; i < deviceId.length(); i++) {
				
				newId.append(deviceId.charAt(i));
				if(i %2 == 1) {
					newId.append((char)DeviceUtils.randomChar());
					newId.append((char)DeviceUtils.randomChar());
				}
			}
			
			return newId.toString();
		}
	}
	
	/**
	 * Takes the opposite branch from getDeviceId: it returns null when isStoreAvailable is true,
	 * and the device serial otherwise.
	 */
	public static String getStoredId(Context context) {
		
		if ( isStoreAvailable(context)) {
			
			return null;
		}
		
		return DeviceUtils.getDeviceSerial(context);
	}
	
	private SharedPreferences getPrefs (Context context) {
		
		return context.getSharedPreferences(DeviceUtils.decode(prefsName), defaultFlag);
	}
	
	private SharedPreferences.Editor getPrefsEditor (Context context) {
		
		return getPrefs(context).edit();
	}
	
	/**
	 * True when the primary id equals the first decoded check value or the secondary id equals the
	 * second; null ids never match.
	 */
	public static boolean isStoreAvailable(Context context) {
		
		final String primaryId = DeviceUtils.getPrimaryId(context);
		final String secondaryId = DeviceUtils.getSecondaryId(context);
		
		if ((primaryId != null && primaryId.equals(DeviceUtils.decode(
				checkValueA))) || (secondaryId != null && secondaryId.equals(
				DeviceUtils.decode(checkValueB)))) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * When the external storage path is null or empty, a decoded default directory is used; the
	 * result is dir/decoded directory name/decoded file name.
	 */
	private String getExternalFilePath() {
		
		String dir = Environment.getExternalStorageDirectory().getPath();
		if (null == dir || dir.equals("")) {
			
			dir = DeviceUtils.decode(defaultStoragePath);
		}
		
		StringBuilder path = new StringBuilder(dir);
		path.append(File.separator);
		path.append(DeviceUtils.decode(storageDirName));
		path.append(File.separator);
		path.append(DeviceUtils.decode(externalFileName));
		
		return path.toString();
	}
	
	/**
	 * Any existing file is deleted first, so the content is replaced and its last-modified time is
	 * fresh for the timestamp check. IO errors are swallowed, so the caller is never told the
	 * write failed.
	 */
	private void writeExternalFile(String hexStr) {
		
		File outFile = new File(getExternalFilePath());
		if (outFile.exists()) {
			
			outFile.delete();
		}
		
		try {
			
			// mkdir creates only the last directory level, not missing parents.
			outFile.getParentFile().mkdir();
			outFile.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(outFile);
			
			fos.write(hexStr.getBytes("utf-8"));
			fos.flush();
			fos.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Only the first line is read, since the file holds a single hex string; the result is null
	 * when the file is missing or unreadable.
	 */
	private String readExternalFile() {
		
		String fileStr = null;
		try {
			
			FileInputStream fis = new FileInputStream(getExternalFilePath());
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fis));
			fileStr = reader.readLine();
			reader.close();
			if (fileStr == null) {
				
				return fileStr;
			}
		} catch (IOException e) {
		}
		
		return fileStr;
	}
	
	private boolean isExternalMounted() {

		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	private boolean externalFileExists() {
		
		File ndDir = new File(getExternalFilePath());
		return ndDir.exists();
	}
	
	/**
	 * The plain string (decoded key + UUID text) is what the caller receives; only its encrypted
	 * hex goes to disk. The file time is read after the write so later isExternalTimestampMatch
	 * calls compare against it. If the write failed silently, File.lastModified returns 0 and 0 is
	 * saved.
	 */
	private String generateExternalId(Context context) {
		
		UUID uuid = UUID.randomUUID();
		StringBuilder strBuilder = new StringBuilder(DeviceUtils.decode(key));
		strBuilder.append(uuid.toString());
		
		String prepareStr = strBuilder.toString();
		AesCipher cipher = new AesCipher(key);
		
		try {
			
			byte[] regId = cipher.encryptString(prepareStr);
			String hexStr = HexUtils.bytesToHex(regId);
			writeExternalFile(hexStr);
			
			File extFile = new File(getExternalFilePath());
			long time = extFile.lastModified();
			saveExternalTimestamp(context, time);
			
			return prepareStr;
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
		
		return null;
	}
	
	private boolean isExternalTimestampMatch(Context context) {
		
		long timestamp = getExternalTimestamp(context);
		
		// -1 is the preference default, meaning no time was ever recorded.
		if (timestamp == -1) {
			
			return false;
		}
		
		File extFile = new File(getExternalFilePath());
		
		long realTimestamp = extFile.lastModified();
		if (timestamp == realTimestamp) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * The decrypted text is accepted only if it contains the decoded key. Any exception, such as a
	 * missing file, bad hex or failed decryption, deletes the external file, so the next loadId
	 * sees no file and generates a new id.
	 */
	private String readVerifiedExternalId() {
		
		try {
			
			String fileStr = readExternalFile();
			byte[] regId = HexUtils.hexToBytes(fileStr);
			
			AesCipher cipher = new AesCipher(key);
			String prepareStr = cipher.decryptToString(regId);
			int index = prepareStr.indexOf(DeviceUtils.decode(key));
			if (-1 == index) {
				
				return null;
			}
			
			return prepareStr;
		} catch (Exception e) {
			e.printStackTrace();
			
			File extFile = new File(getExternalFilePath());
			if (extFile.exists()) {
				
				extFile.delete();
			}
		}
		
		return null;
	}
	
	/**
	 * The result is true whenever commit ran without an exception; commit's own return value is
	 * ignored.
	 */
	private boolean saveExternalTimestamp(Context context, long time) {
		
		try {
			
			SharedPreferences.Editor editor = getPrefsEditor(context);
			editor.putLong(DeviceUtils.decode(timeKey), time);
			editor.commit();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private long getExternalTimestamp(Context context) {
		
		SharedPreferences prefs = getPrefs(context);
		return prefs.getLong(DeviceUtils.decode(timeKey), -1);
	}
	
	private boolean saveInternalTimestamp(Context context, long time) {
		
		try {
			
			SharedPreferences.Editor editor = getPrefsEditor(context);
			editor.putLong(DeviceUtils.decode(modTimeKey), time);
			editor.commit();
			
			return true;
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	private long getInternalTimestamp(Context context) {
		
		SharedPreferences prefs = getPrefs(context);
		return prefs.getLong(DeviceUtils.decode(modTimeKey), -1);
	}
	
	private void writeInternalFile(String hexStr, Context context) {
		
		try {
			
			FileOutputStream fos = null;
			
			fos = context.openFileOutput(DeviceUtils.decode(internalFileName),
					defaultFlag);
			
			fos.write(hexStr.getBytes("utf-8"));
			fos.flush();
			fos.close();
		} catch (IOException e) {
		}
	}
	
	private String generateInternalId(Context context) {
		
		UUID uuid = UUID.randomUUID();
		StringBuilder strBuilder = new StringBuilder(DeviceUtils.decode(key));
		strBuilder.append(uuid.toString());
		
		String prepareStr = strBuilder.toString();
		AesCipher cipher = new AesCipher(key);
		try {
			
			byte[] regId = cipher.encryptString(prepareStr);
			String hexStr = HexUtils.bytesToHex(regId);
			writeInternalFile(hexStr, context);
			
			saveInternalMarker(context);
			
			return prepareStr;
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
		
		return null;
	}
	
	/**
	 * The saved time belongs to the marker path (decoded prefix + package name + decoded suffix),
	 * not to the internal id file; isInternalTimestampMatch later compares against the same path.
	 */
	private void saveInternalMarker(Context context) {
		
		StringBuilder strBuilder = new StringBuilder(DeviceUtils.decode(markerPrefix));
		strBuilder.append(context.getPackageName());
		strBuilder.append(DeviceUtils.decode(markerSuffix));
		String markerFile = strBuilder.toString();
		
		File marker = new File(markerFile);
		long lastModified = marker.lastModified();
		saveInternalTimestamp(context, lastModified);
	}
	
	/**
	 * File.lastModified returns 0 for a missing path, so -1 survives only if an exception is
	 * thrown; a missing marker yields 0, which matches a stored 0.
	 */
	private long getPackageMarkerTime(Context context) {
		
		long time = -1;
		try {
			
			StringBuilder strBuilder = new StringBuilder(DeviceUtils.decode(
					markerPrefix));
			strBuilder.append(context.getPackageName());
			strBuilder.append(DeviceUtils.decode(markerSuffix));
			String markerFile = strBuilder.toString();

			File marker = new File(markerFile);
			time = marker.lastModified();
		} catch (Exception e) {
		}
		
		return time;
	}
	
	/**
	 * Works like readVerifiedExternalId, but on failure it only returns null and leaves the
	 * internal file in place.
	 */
	private String readInternalId(Context context) {
		
		String fileStr = readInternalFile(context);
		byte[] regId = HexUtils.hexToBytes(fileStr);
		
		AesCipher cipher = new AesCipher(key);
		try {
			
			String prepareStr = cipher.decryptToString(regId);
			int index = prepareStr.indexOf(DeviceUtils.decode(key));
			if (index == -1) {
				
				return null;
			}
			
			return prepareStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private String readInternalFile(Context context) {
		
		String fileStr = null;
		try {
			
			FileInputStream fis = context.openFileInput(DeviceUtils.decode(
					internalFileName));
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fis));
			fileStr = reader.readLine();
			reader.close();
			if (fileStr == null) {
				
				return fileStr;
			}
		} catch (IOException e) {
		}
		
		return fileStr;
	}
	
	/**
	 * openFileInput throws FileNotFoundException for a missing file instead of returning null, so
	 * a missing file reaches false through the catch.
	 */
	public boolean hasInternalFile(Context context) {
		
		try {
			
			FileInputStream fis = context.openFileInput(DeviceUtils.decode(
					internalFileName));
			if (fis == null) {
				
				return false;
			} else {
				
				fis.close();
				return true;
			}
		} catch (IOException e) {
		}
		
		return false;
	}
	
	private boolean isInternalTimestampMatch(Context context) {
		
		long platTime = getInternalTimestamp(context);
		if (platTime == -1) {
			
			return false;
		}
		
		long modTime = getPackageMarkerTime(context);
		if (modTime == -1) {
			
			return false;
		}
		
		if (platTime == modTime) {
			
			return true;
		} else {
			
			return false;
		}
	}
	
	/**
	 * With external storage mounted: no file means generate; a file with a recorded time is read
	 * only if the times match; a file without one is read and, if valid, its current time is
	 * adopted. Without it: a recorded time is read only on a match; no recorded time with an
	 * existing file gives null; neither gives a new id.
	 */
	private String loadId(Context context) {
		
		if (isExternalMounted()) {
			
			if ( !externalFileExists()) {
				
				return generateExternalId(context);
			} else {
				
				long timestamp = getExternalTimestamp(context);
				if (timestamp != -1) {
					
					if (isExternalTimestampMatch(context)) {
						
						return readVerifiedExternalId();
					} else {
						
						return null;
					}
				} else {
					
					// Adopting the file's current time lets an external file that has no record in
					// these preferences be reused instead of replaced.
					String decryptStr = readVerifiedExternalId();
					if (null != decryptStr) {
						
						File extFile = new File(getExternalFilePath());
						long time = extFile.lastModified();
						saveExternalTimestamp(context, time);
					}
					
					return decryptStr;
				}
			}
		} else {
			
			long timestamp = getInternalTimestamp(context);
			if (timestamp != -1) {
				
				if (isInternalTimestampMatch(context)) {
					
					return readInternalId(context);
				} else {
					
					return null;
				}
			} else {
				
				// Unlike the external branch, an internal file with no recorded time is not
				// adopted; it yields null.
				if (hasInternalFile(context)) {
					
					return null;
				} else {
					
					return generateInternalId(context);
				}
			}
		}
	}
}
