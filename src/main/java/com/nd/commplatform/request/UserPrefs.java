/*
 * Stores login-related settings in SharedPreferences named by DeviceUtils' primary id, or
 * "snsPreferences" when that is null. A static LoginInfoStore session is loaded from disk on first
 * use. The getters for user name, auto-login sign, auto-login flag and save-password flag prefer
 * the session's values whenever its user name is non-empty. loadAccount copies the preference
 * values into the session and saves it, while every setter writes only to preferences.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户信息的缓存读取
 */
public class UserPrefs {

	/**
	 * session信息
	 */
	public static LoginInfoStore session = null;
	
	private static final int prefMode = 32768;

	/**
	 * 获取SharedPreferences对象
	 */
	private static SharedPreferences getPrefs(Context context) {

		// Creating and loading the session here guarantees that getters calling getPrefs can read
		// session right afterwards.
		if (session == null) {

			session = new LoginInfoStore(null);
			session.loadFromDisk();
		}

		String primaryId = DeviceUtils.getPrimaryId(context);
		
		if (primaryId == null) {

			primaryId = "snsPreferences";
		}

		return context.getSharedPreferences(primaryId, prefMode);
	}

	/**
	 * 写入
	 */
	private static SharedPreferences.Editor getEditor(Context context) {

		if (session == null) {

			session = new LoginInfoStore(null);
			session.loadFromDisk();
		}
		return getPrefs(context).edit();
	}

	/**
	 * 加载账号信息
	 */
	public static boolean loadAccount(Context context) {

		if (session == null) {

			session = new LoginInfoStore(null);
			session.loadFromDisk();
		}

		// Missing keys default to empty strings and false, so if nothing was ever saved the
		// session's user name stays empty and the getters fall back to preferences.
		session.setUserName(getPrefs(context).getString("userName", ""));
		session.setAutoLoginSign((getPrefs(context)).getString("autoLoginSign", ""));
		session.setAutoLogin((getPrefs(context)).getBoolean("autoLogin", false));
		session.setSavePassword((getPrefs(context)).getBoolean("isSavePassword", false));
		session.setSimNum((getPrefs(context)).getString("simNum", ""));

		return session.saveToDisk();
	}

	/**
	 * 保存用户名
	 */
	public static boolean saveUserName(Context context, String userName) {

		// True means only that no exception was thrown; commit's result is ignored.
		try {
			SharedPreferences.Editor editor = getEditor(context);
			editor.putString("userName", userName);
			editor.commit();
			return true;
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * 获取用户名
	 */
	public static String getUserName(Context context) {

		// Example: with preferences holding A and the session holding B, B is returned; with an
		// empty session name, A is returned, or null when the key was never saved.
		String username = getPrefs(context).getString("userName", null);
		
		if (session.getUserName().length() > 0) {

			username = session.getUserName();
		}
		
		return username;
	}

	/**
	 * 保存自动登陆验证码
	 */
	public static boolean saveAutoLoginSign(Context context, String sign) {

		try {
			SharedPreferences.Editor editor = getEditor(context);
			editor.putString("autoLoginSign", sign);
			editor.commit();
			return true;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * 获取自动登陆验证码
	 */
	public static String getAutoLoginSign(Context context) {

		String autoLoginSign = getPrefs(context).getString("autoLoginSign",
				null);
		
		// The session's sign is used whenever the session has a user name, even if that sign
		// itself is empty.
		if (session.getUserName().length() > 0) {

			autoLoginSign = session.getAutoLoginSign();
		}
		
		return autoLoginSign;
	}

	/**
	 * 保存自动登陆
	 */
	public static boolean saveAutoLogin(Context context, boolean autoLogin) {

		try {
			SharedPreferences.Editor editor = getEditor(context);
			editor.putBoolean("autoLogin", autoLogin);
			editor.commit();
			return true;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * 获取自动登陆标志
	 */
	public static boolean isAutoLogin(Context context) {

		boolean autoLogin = getPrefs(context).getBoolean("autoLogin", false);
		
		if (session.getUserName().length() > 0) {

			autoLogin = session.getAutoLogin();
		}
		
		return autoLogin;
	}

	/**
	 * 保存是否记住密码
	 */
	public static boolean saveSavePassword(Context context, boolean savePsw) {

		try {
			SharedPreferences.Editor editor = getEditor(context);
			editor.putBoolean("isSavePassword", savePsw);
			editor.commit();
			return true;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * 获取是否记住密码标志
	 */
	public static boolean isSavePassword(Context context) {

		boolean savePsw = getPrefs(context).getBoolean("isSavePassword", false);
		
		if (session.getUserName().length() > 0) {

			savePsw = session.getSavePassword();
		}
		
		return savePsw;
	}

	/**
	 * 保存充值助手的提示显示
	 */
	public static boolean saveShowRechargeHelpTips(Context context,
			boolean showTips) {

		try {
			SharedPreferences.Editor editor = getEditor(context);
			editor.putBoolean("showRechargeHelpTips", showTips);
			editor.commit();
			return true;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * 获取充值助手的提示显示
	 */
	public static boolean isShowRechargeHelpTips(Context context) {

		// This flag is not mirrored in the session and is read straight from preferences.
		boolean showRechargeHelpTips = getPrefs(context).getBoolean(
				"showRechargeHelpTips", false);

		return showRechargeHelpTips;
	}

	/**
	 * 保存SIM卡号
	 */
	public static boolean saveSimNum(Context context, String simNum) {

		try {
			SharedPreferences.Editor editor = getEditor(context);
			editor.putString("simNum", simNum);
			editor.commit();
			return true;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * 获取SIM卡号
	 */
	public static String getSimNum(Context context) {

		String num = getPrefs(context).getString("simNum", null);

		return num;
	}

	/**
	 * 保存设备号
	 */
	public static boolean saveDeviceId(Context context, String deviceId) {

		// Stored under "deviceId" in the same per-device preference file as the other settings.
		try {
			SharedPreferences.Editor editor = getEditor(context);
			editor.putString("deviceId", deviceId);
			editor.commit();
			return true;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * 清除自动登陆
	 */
	public static boolean clearAutoLogin(Context context) {

		// Both stores are updated, so isAutoLogin returns false whichever source it reads. session
		// is non-null here because getEditor, called inside saveAutoLogin, creates it.
		try {

			saveAutoLogin(context, false);
			
			session.setAutoLogin(false);
			session.saveToDisk();
			
			return true;
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return false;
	}

}
