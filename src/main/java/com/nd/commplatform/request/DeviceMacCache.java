/*
 * Returns a device identifier string for the app. It reads a cached value from private
 * SharedPreferences first; when none is stored, it takes the Wi-Fi MAC address, passes it through
 * ByteTransform.md5Hex and caches the result.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class DeviceMacCache {
	
	private static final String PREFS_NAME = "nd_device_mac";
	
	private static final int PREFS_MODE = 32768;
	
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
	}
	
	private static SharedPreferences.Editor getPrefsEditor(Context context) {
		return getPrefs(context).edit();
	}
	
	/**
	 * Returns false only when building or writing the editor throws; the boolean from commit is
	 * not checked.
	 */
	private static boolean saveMac(Context context, String mac) {
		try {
			SharedPreferences.Editor editor = DeviceMacCache.getPrefsEditor(context);
			editor.putString("nd_imei_mac", mac);
			editor.commit();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static String getDeviceMac(Context context) {
		String mac =  DeviceMacCache.getPrefs(context).getString(
				"nd_imei_mac", null);
		// A blank stored value counts as missing, so the MAC is read again. The hash is saved only
		// when the Wi-Fi layer returns a non-null MAC.
		if (null == mac || mac.trim().equals("".trim())) {
			WifiInfo wifiInfo = ((WifiManager)context.getSystemService(
							Context.WIFI_SERVICE)).getConnectionInfo();
			mac = wifiInfo.getMacAddress();
			if (mac != null) {
				mac = ByteTransform.md5Hex(mac.getBytes());
				DeviceMacCache.saveMac(context, mac);
			}
		}
		// Returns the empty string, never null, when neither the cache nor Wi-Fi supplies a value.
		if (null == mac) {
			return "";
		}
		return mac;
	}

}
