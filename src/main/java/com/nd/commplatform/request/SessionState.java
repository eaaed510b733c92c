package com.nd.commplatform.request;

import java.util.HashMap;

/**
 * Static state of the session and the login: what the login and account requests store and what
 * the packet header, the later requests and the facade read. Each fact has one field.
 */
public class SessionState {

	/** App id the game gave; header bytes 42-45 of every packet. */
	public static int appId;
	/** App key the game gave; the packet cipher key (DeviceUtils.getSecretKey). */
	public static String appKey;

	/** Session id the server handed out last (act 1, then the logins); header bytes 0-31, null when the server drops it (code 2). */
	public static String sessionId;
	/** True while the player is logged in; cleared on code 2. */
	public static boolean loggedIn;

	/** Login result fields. */
	public static String uin;
	public static String userName;
	public static String nickName;
	public static String payUserName;
	public static String phoneNum;
	public static String lastUploadContactTime;
	public static String autoLoginSign;
	/** Check sum of the player's portrait (login reply, portrait upload). */
	public static String checkSum;
	public static int maxUserCount;
	public static String extraFlag;
	public static boolean hasSetPassword;
	public static boolean hasBindAccount;
	public static boolean isGuest;
	public static boolean rememberLogin;
	/** Set by the session check, cleared by the logins. */
	public static boolean syncPending;

	/** Balance the last balance or pay request returned, as the server wrote it. */
	public static String userBalance;
	/** A missing HasPassword counts as having a pay password, until a balance request tells. */
	public static boolean hasPayPassword = true;
	public static String needCheckPayPassword;
	public static String lastPayResult;
	/** Order serial -> result code of the pay requests. */
	public static HashMap<String, String> orderResults;
	public static int payFlag;

	public static int hasPhoneNum;
	public static String smsServerPhoneNum;
	public static boolean hasAttention;

	/** Client start-up reply (act 1). */
	public static String ticketB;
	public static String ticketC;
	public static String channelId;

	/** Sent RSA-encrypted in act 1. */
	public static byte[] deviceInfo;
	/** Hex key act 17 encrypts the phone number with; nothing in the library sets one. */
	public static String sessionKeyHex;
	public static boolean debugLog;
	public static boolean debugMode;
}
