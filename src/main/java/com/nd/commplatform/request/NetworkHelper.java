/*
 * Reads telephony and connectivity state: the subscriber ID mapped to a ChinaOperator by prefix,
 * the active connection mapped to a NetworkType, and the raw device ID. Each call fetches the
 * system services afresh from the given Context, and the class keeps no state.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public final class NetworkHelper {
	
	// 中国移动相关mnc标识号
	private static final String MOBILE_MNC_00 = "46000";
	private static final String MOBILE_MNC_02 = "46002";
	private static final String MOBILE_MNC_07 = "46007";
	
	// 中国联通相关mnc标识号
	private static final String UNICOM_MNC_01 = "46001";
	
	// 中国电信相关mnc标识号
	private static final String TELECOM_MNC_03 = "46003";
	private static final String TELECOM_MNC_05 = "46005";
	
	
	/**
	 * 运营商的表示值
	 */
	public enum ChinaOperator {
		CHINA_MOBILE,
		CHINA_UNICOM,
		CHINA_TELECOM,
		UNKNOW
	}
	
	
	/**
	 * 网络类型的表示值
	 */
	public enum NetworkType {
		NONE,
		GSM,
		GPRS,
		CDMA,
		HSDPA,
		WIFI,
		UNKNOW
	}
	
	
	// 此方法 获取手机卡的imsi值 进行运营商的判断
	public static ChinaOperator getOperator(Context context) {
		
		// A subscriber ID that is unavailable (null) or empty yields UNKNOW.
		String imsi = getSubscriberId2(context);
		
		if (TextUtils.isEmpty(imsi)) {
			 return ChinaOperator.UNKNOW;
		}
		
		// Matching is by string prefix, so an ID beginning "46002" gives CHINA_MOBILE; prefixes
		// outside the six constants give UNKNOW.
		if (imsi.startsWith(MOBILE_MNC_00) ||
				imsi.startsWith(MOBILE_MNC_02) ||
				imsi.startsWith(MOBILE_MNC_07)) {
			return ChinaOperator.CHINA_MOBILE;
		}
		else if (imsi.startsWith(UNICOM_MNC_01)) {
			return ChinaOperator.CHINA_UNICOM;
		}
		else if (imsi.startsWith(TELECOM_MNC_03) ||
				imsi.startsWith(TELECOM_MNC_05)) {
			return ChinaOperator.CHINA_TELECOM;
		}
		else {
			return ChinaOperator.UNKNOW;
		}
	}
	
	
	public static NetworkType getNetworkType2(Context context) {
		// Wifi连接单独处理
		NetworkType networkType = NetworkType.UNKNOW;
		NetworkInfo ni = getConnectivityManager(context).getActiveNetworkInfo();
		// With no active network at all, NONE is returned before any radio type is read.
		if (ni == null) {
			return NetworkType.NONE;
		}
		
		// Wifi连接判断
		if ((ni != null) && (ni.getType() == ConnectivityManager.TYPE_WIFI)) {
			networkType = NetworkType.WIFI;
		}
		else {
			// Any active connection that is not TYPE_WIFI is classified by the cellular radio
			// type.
			int rawNetworkType = getTelephonyManager(context).getNetworkType();
			
			switch (rawNetworkType) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				networkType = NetworkType.UNKNOW;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
				networkType = NetworkType.GPRS;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				networkType = NetworkType.CDMA;
				break;
			// 1xRTT maps to GSM while UMTS and the EVDO types map to CDMA; types not listed, such
			// as LTE, fall to default and stay UNKNOW.
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkType = NetworkType.GSM;
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				networkType = NetworkType.HSDPA;
				break;
			default :
			}
		}

		return networkType;
	}
	
	
	/**
	 * getDeviceId and getSubscriberId require the phone-state permission and may return null.
	 */
	public static String getDeviceId2(Context context) {
		return getTelephonyManager(context).getDeviceId();
	}
	
	public static String getSubscriberId2(Context context) {
		return getTelephonyManager(context).getSubscriberId();
	}
	
	public static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
}
