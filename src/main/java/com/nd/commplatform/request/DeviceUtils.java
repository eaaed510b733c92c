package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device fields, keys and byte helpers for the request packets. The key lookups hand the key name
 * back as it stands: it goes on the wire as written in the caller.
 */
public class DeviceUtils {

	private static final String HEX_CHARS = "0123456789abcdef";

	/**
	 * One Random shared by all callers.
	 */
	private static final Random random = new Random();

	/** Public key the server sent with 1002; null until then. */
	private static String publicKey = null;

	// ---- key names ----

	public static String resolveKey(String key) {
		return key;
	}

	public static String decode(String key) {
		return key;
	}

	public static String lookup(String key) {
		return key;
	}

	public static String decodeString(String key) {
		return key;
	}

	// ---- packet keys ----

	/**
	 * The app key the game gave.
	 */
	public static String getSecretKey() {
		return SessionState.appKey;
	}

	/**
	 * The app key as UTF-8 bytes, the key of the packet cipher (modes 2 and 3).
	 */
	public static byte[] getCipherKey() {
		String key = getSecretKey();
		// Null when the game has given no app key.
		if (key == null) {
			return null;
		}
		try {
			return key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return key.getBytes();
		}
	}

	/**
	 * The server's public key: the one it last sent, else ServiceConfig.PUBLIC_KEY.
	 */
	public static String getPublicKey() {
		// Kept only in memory, so a restart falls back to the built-in key.
		return publicKey == null ? ServiceConfig.PUBLIC_KEY : publicKey;
	}

	public static void storeValue(Context context, String key) {
		savePublicKey(context, key);
	}

	public static void savePublicKey(Context context, String key) {
		publicKey = key;
	}

	/**
	 * Mode 4: the body encrypted under this device's id.
	 */
	public static byte[] encryptForDevice(byte[] data, Context context)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// The key follows getDeviceId: the phone id when readable, else the Android id.
		return new AesCipher(getDeviceId(context)).encrypt(data);
	}

	// ---- bytes ----

	public static byte[] compress(byte[] data) {
		return DataCodec.gzipCompress(data);
	}

	public static byte[] decompress(byte[] data) {
		return DataCodec.gzipDecompress(data);
	}

	public static byte[] unzip(byte[] data) {
		return DataCodec.gzipDecompress(data);
	}

	public static Bitmap decodeBitmap(byte[] data) {
		if (data == null) {
			return null;
		}
		// BitmapFactory gives null for bytes it cannot decode.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static Bitmap decodeBytes(byte[] data) {
		return decodeBitmap(data);
	}

	public static int randomChar() {
		// The char code of one lower-case hex digit, returned as an int.
		return HEX_CHARS.charAt(random.nextInt(HEX_CHARS.length()));
	}

	// ---- JSON ----

	public static String getString(JSONObject json, String key) {
		// A missing key gives null, not the empty string optString(key) would give; numbers come
		// back as text.
		return json.optString(key, null);
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		// Null when the key is missing or its value is not an array.
		return json.optJSONArray(key);
	}

	// ---- files ----

	public static byte[] readFile(String path) {
		try {
			FileInputStream fis = new FileInputStream(path);
			// Sized from the file length at open; the loop goes on because one read may return
			// fewer bytes.
			byte[] data = new byte[(int) new File(path).length()];
			int read = 0;
			int n;
			while (read < data.length && (n = fis.read(data, read, data.length - read)) != -1) {
				read += n;
			}
			fis.close();
			return data;
		} catch (IOException e) {
			// Any read error, a missing file included, gives null.
			return null;
		}
	}

	public static void writeFile(String path, String text) {
		try {
			File file = new File(path);
			// A bare file name has no parent, so no directories are made.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(file);
			// Stored as UTF-8; an IOException is only logged, so the caller cannot tell the write
			// failed.
			fos.write(text.getBytes("utf-8"));
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeText(String path, String text) {
		writeFile(path, text);
	}

	/**
	 * The lines of a comma separated file; an empty list when there is none.
	 */
	public static ArrayList<String[]> readRecords(String path) {
		// A new list, so callers may change it.
		return new ArrayList<String[]>(DeviceUtil.readCsvFile(path));
	}

	// ---- device fields ----

	public static String getOsVersion() {
		return DeviceUtil.getSystemVersion();
	}

	public static String getPhoneType() {
		return DeviceUtil.getDeviceModel();
	}

	public static String getPlatformVersion() {
		return ServiceConfig.sdkVersion;
	}

	public static String getClientVersion() {
		// Same value as getPlatformVersion.
		return ServiceConfig.sdkVersion;
	}

	public static String getAppIdentifier(Context context) {
		return context.getPackageName();
	}

	public static String getAppVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? null : info.versionName;
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// 0 when the package info cannot be read.
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * Type of the active network (ConnectivityManager.TYPE_*), -1 without one.
	 */
	public static int getConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// -1 also when the connectivity service is unavailable.
		return info == null ? -1 : info.getType();
	}

	/**
	 * Screen size class of the device (Configuration.SCREENLAYOUT_SIZE_*).
	 */
	public static int getDeviceType(Context context) {
		// The mask drops the other screenLayout bits, leaving one SCREENLAYOUT_SIZE_* value.
		return context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/** The phone's device id (IMEI); null without one or without the permission. */
	public static String getPrimaryId(Context context) {
		try {
			return DeviceUtil.getDeviceId3(context);
		} catch (Exception e) {
			return null;
		}
	}

	/** The SIM's subscriber id (IMSI); null without one or without the permission. */
	public static String getSecondaryId(Context context) {
		try {
			return DeviceUtil.getSubscriberId3(context);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getImei(Context context) {
		return getPrimaryId(context);
	}

	public static String getDeviceSerial(Context context) {
		return getSecondaryId(context);
	}

	/** The SIM serial number; null without one or without the permission. */
	public static String getSimNum(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A null manager throws here and is caught, giving null too.
			return tm.getSimSerialNumber();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getSimNumber(Context context) {
		return getSimNum(context);
	}

	/** The Android id, for devices without a usable phone id. */
	public static String getFallbackId(Context context) {
		// Needs no permission, so it is read without a try.
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/** The phone's device id, else the Android id. */
	public static String getDeviceId(Context context) {
		String id = getPrimaryId(context);
		// An id of spaces only counts as none.
		if (id == null || id.trim().length() == 0) {
			id = getFallbackId(context);
		}
		return id;
	}

	public static String getHardwareId(Context context) {
		return getDeviceId(context);
	}

	public static String getClientId(Context context) {
		return getDeviceId(context);
	}

	// ---- network ----

	/**
	 * True when a network is connected. Otherwise false; with showDialog it first offers the
	 * network settings in a dialog (title, message, settings button, cancel button).
	 */
	public static boolean ensureNetwork(final Context context, boolean showDialog, String title,
			String message, String settingsText, String cancelText) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// isConnected leaves out a network that is still connecting.
		if (info != null && info.isConnected()) {
			return true;
		}
		if (showDialog) {
			// The context must be able to show a dialog, as an Activity can.
			new AlertDialog.Builder(context).setTitle(title).setMessage(message)
					.setPositiveButton(settingsText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
							// NEW_TASK lets a context that is not an Activity start the settings
							// screen.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}).setNegativeButton(cancelText, null).show();
		}
		// Returned at once; the dialog does not wait for a choice, and the check is not repeated
		// after the user comes back.
		return false;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Any failure, NameNotFoundException included, gives null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}
}
