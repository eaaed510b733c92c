/*
 * Static helpers for the request layer: input checks for usernames, emails, passwords and text
 * fields, some of which show a toast on failure; device and screen queries; display strings built
 * from user profile fields; date parts taken from the server clock with the device calendar as
 * fallback; file reading and writing; bitmap rounding; size formatting; and an app restart. Apart
 * from the tip id table, the class keeps no state of its own. getScreenLayoutType caches its
 * answer in ConfigConstants.lastValue, and getIconSize and getIconDimension return that same
 * value. restartApp calls finishPausedActivities first, then relaunches the app and kills its own
 * process.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nd.commplatform.entry.NdFriendUserInfo;
import com.nd.commplatform.entry.NdSex;
import com.nd.commplatform.entry.NdStrangerUserInfo;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;
import com.nd.commplatform.entry.NdUserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeviceUtil {
	
	/**
	 * Formats epoch milliseconds in the device's default time zone. A new SimpleDateFormat is
	 * built on each call because instances of that class are not safe to share between threads.
	 */
	public static String formatDateTime(long mss) { 
		Date date = new Date(mss); 
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss"); 
		String time = dateFormat.format(date); 
		return time; 
	} 
	
	/**
	 * Accepts only 4 to 70 characters, each a digit or a lowercase ASCII letter; null or
	 * whitespace-only input is rejected first. For example "abc12" passes, "Abc12" fails on the
	 * uppercase A, and "abc" fails on length.
	 */
	public static boolean isValidUsername(String username) {
		if (username == null || username.trim().equals("".trim())) return false;
		if (username.length() < 4 || username.length() > 70) return false;
		for (int i = 0; i != username.length(); ++i) {
			final char c = username.charAt(i);
			if (Character.isDigit(c)) {
				if (Pattern.matches("[\u4e00-\u9fa5]", String.valueOf(c))) return false;
			} else if (c < 'a' || c > 'z') return false;
		}
		return true;
	}
	
	/**
	 * Returns true as soon as one character is neither a Unicode digit nor a Unicode letter, so
	 * spaces and punctuation count while CJK letters do not. A null str throws
	 * NullPointerException.
	 */
	public static boolean containsSpecialChar(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!Character.isDigit(c) && !Character.isLetter(c)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks shape only: 4 to 70 characters, exactly one '@' that is neither first nor last, and
	 * no uppercase A–Z anywhere. "a@b" fails on length, while "ab@c" passes even without a dot.
	 */
	public static boolean isValidEmail(String email) {
		if (email == null || email.trim().equals("".trim())) return false;
		if (email.length() < 4 || email.length() > 70) return false;
		int index = email.indexOf('@');
		if (index == -1 || email.charAt(0) == '@' || email.charAt(email.length() - 1) == '@') return false;
		if (index != email.lastIndexOf('@')) return false;
		for (int i = 0; i != email.length(); ++i) {
			final char c = email.charAt(i);
		    if ('A' <= c && c <= 'Z') {
		    	return false;
		    } 
		}
		return true;
	}
	
	/**
	 * The null/blank check runs first, so the later helpers never see null. For example "abc_123"
	 * fails on the underscore and "abc12" fails on length.
	 */
	public static boolean isValidPassword(String password) {
		if (password == null || password.trim().equals("".trim())) return false;
		if (password.length() < 6 || password.length() > 12) return false;
		if (containsChinese(password)) return false;
		if (containsSpace(password)) return false;
		if (containsSpecialChar(password)) return false;
		return true;
	}
	
	/**
	 * Matches each single character against the CJK range U+4E00–U+9FA5. Null or whitespace-only
	 * input gives false.
	 */
	public static boolean containsChinese(String canContainChinese) {
		if (canContainChinese == null || canContainChinese.trim().equals("".trim())) return false;
		for (int i = 0; i != canContainChinese.length(); ++i) {
			if (Pattern.matches("[\u4e00-\u9fa5]", canContainChinese.substring(i, i+1))) return true;
		}
		return false;
	}
	
	/**
	 * Only the ASCII space is detected; tabs and newlines do not count.
	 */
	public static boolean containsSpace(String str) {
		if (str == null || str.indexOf(" ") == -1) return false;
		return true;
	}
	
	/**
	 * Rejects null or zero-length input with the inputEmpty toast and hands anything else to
	 * checkNotBlank. So at most one toast appears, and either failure returns false.
	 */
	public static boolean checkNotEmpty(final Context context, final String stringParam) {
		if (null == stringParam || 0 == stringParam.length()) {
			ToastHelper.showToastByResId(context, AppResources.StringIds.inputEmpty);
			return false;
		} else {
			return checkNotBlank(context, stringParam);
		}
	}
	
	/**
	 * Returns true for null or empty input, leaving that case to checkNotEmpty. Only text made up
	 * entirely of spaces, '\n' and '\r' shows the inputBlank toast and returns false; a tab counts
	 * as content.
	 */
	public static boolean checkNotBlank(final Context context, final String stringParam) {
		if (null == stringParam || 0 == stringParam.length()) {
			return true;
		}
		String strTemp = stringParam;
		boolean notBlank = false;
		for (int i=0, leg = strTemp.length(); i < leg;i++) {
			char temp = strTemp.charAt(i);
			if (temp != ' '
				&& temp != '\n'
				&& temp != '\r') {
				notBlank = true;
				break;
			}
		}
		if (!notBlank) {
			ToastHelper.showToastByResId(context, AppResources.StringIds.inputBlank);
			return false;
		} else {
			return true;
		}
	}
	
	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getSystemVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Both telephony lookups go through the TELEPHONY_SERVICE system service and return
	 * TelephonyManager's values as they are.
	 */
	public static String getSubscriberId3(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}

	public static String getDeviceId3(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	/**
	 * Reads metrics through the application context, giving the display size in pixels for the
	 * current orientation.
	 */
	public static int getScreenWidth(Context context) {
		return context.getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getApplicationContext().getResources()
				.getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Reads line by line in the platform default charset and splits each line on every comma, with
	 * no handling of quotes. String.split drops trailing empty fields, so "a,b,," yields two
	 * cells. An IOException ends reading silently and returns the rows read so far, or an empty
	 * list if the file cannot be opened.
	 */
	public static List<String[]> readCsvFile(String path) {
		List<String[]> result = new ArrayList<String[]>();

		try {
			FileInputStream is = new FileInputStream(path);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			String str = null;
			while ((str = reader.readLine()) != null) {
				String[] line = str.split(",");
				result.add(line);
			}
		} catch (IOException e) {
		}

		return result;
	}
	
	/**
	 * 获取好友的显示昵称
	 */
	public static String getFriendNickName(Context context, NdFriendUserInfo friend) {
	    return friend.getBaseUserInfo().getNickName();
	}
	
	/**
	 * 获取陌生人的信息用于界面显示用
	 */
	public static String getStrangerDescription(Context ctx, NdStrangerUserInfo userInfo) {
		// Joins the sex, location and age parts with commas, adding a comma only when something
		// precedes it. Example: a male stranger from province "P", city "C", age 25 gives
		// strangerMale + ",PC,25" + ageUnit. A province equal to its city is written once.
		StringBuilder sb = new StringBuilder();
		NdSex sex = userInfo.getSex();
		if (sex == NdSex.Male)
			sb.append(ctx.getResources().getString(AppResources.StringIds.strangerMale));
		else if (sex == NdSex.Female)
			sb.append(ctx.getResources().getString(AppResources.StringIds.strangerFemale));
		else
			sb.append("");
		
		String privince = userInfo.getProvince();
		String city = userInfo.getCity();
        
		if (privince != null && !privince.equals("")) {
			if (sb.length() > 0)
				sb.append(",");
			if (privince.equals(city))
				sb.append(privince);
			else {
				sb.append(privince);
				sb.append(city);
			}
		} else if (city != null && !city.equals("")) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(city);
		} else {
			sb.append("");
		}

		// An age of 0 means unknown and adds nothing.
		if (userInfo.getAge() == 0) {
			sb.append("");
		} else {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(userInfo.getAge());
			sb.append(ctx.getResources().getString(AppResources.StringIds.ageUnit));
		}

		return sb.toString();
	}

	/**
	 * Uses the same layout as getStrangerDescription, but with the sexMale/sexFemale strings,
	 * place names resolved through the context, an age computed from the born year, and a trailing
	 * space after the age unit.
	 */
	public static String getUserDescription(Context ctx, NdUserInfo userInfo) {
		StringBuilder sb = new StringBuilder();
		NdSex sex = userInfo.getSex();
		if (sex == NdSex.Male)
			sb.append(ctx.getResources().getString(AppResources.StringIds.sexMale));
		else if (sex == NdSex.Female)
			sb.append(ctx.getResources().getString(AppResources.StringIds.sexFemale));
		else
			sb.append("");
		
		String privince = userInfo.getProvinceName(ctx);
		String city = userInfo.getCityName(ctx);
		if (privince != null && !privince.equals("")) {
			if (sb.length() > 0)
				sb.append(",");
			if (privince.equals(city))
				sb.append(privince);
			else {
				sb.append(privince);
				sb.append(city);
			}
		} else if (city != null && !city.equals("")) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(city);
		} else {
			sb.append("");
		}

		int age = 0;
		// The age is the current year (server time when known) minus the trimmed born year. A born
		// year of "0" yields the current year itself and is reset to 0, and a future year gives a
		// negative value that is clamped to 0 below. A non-numeric born year makes parseInt throw
		// NumberFormatException. Example: a born year 30 below the current year gives 30.
		if(userInfo.getBornYear().trim().length() > 0){
			int year = DeviceUtil.getCurrentYear();
			age = year -Integer.parseInt(userInfo.getBornYear().trim());
			if(age == year){
				age = 0;
			}
		}
		age = age < 0 ? 0 : age;
		if (age == 0) {
			sb.append("");
		} else {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(age);
			sb.append(ctx.getResources().getString(AppResources.StringIds.ageUnit));
			sb.append(" ");
		}

		return sb.toString();
	}
	
	/**
	 * Covers only the location part of getUserDescription. The builder is still empty at the first
	 * check, so no leading comma is ever added.
	 */
	public static String getLocationText(Context ctx, NdUserInfo userInfo) {
		StringBuilder sb = new StringBuilder();
		String privince = userInfo.getProvinceName(ctx);
		String city = userInfo.getCityName(ctx);
		if (privince != null && !privince.equals("")) {
			if (sb.length() > 0)
				sb.append(",");
			if (privince.equals(city))
				sb.append(privince);
			else {
				sb.append(privince);
				sb.append(city);
			}
		} else if (city != null && !city.equals("")) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(city);
		} else {
			sb.append("");
		}
		return sb.toString();
	}

	/**
	 * Returns "year-MM-dd", or null when the user is null or any part is empty or "0". Month and
	 * day shorter than two characters get a leading zero, so year Y, month "3", day "7" gives
	 * "Y-03-07"; the year is copied unchanged.
	 */
	public static String getBornDate(NdUserInfo userInfo) {
		if (userInfo == null) {
			return null;
		}
		if (userInfo.getBornYear().length() == 0 || userInfo.getBornMonth().length() == 0
				|| userInfo.getBornDay().length() == 0) {
			return null;
		}
		if (userInfo.getBornYear().equalsIgnoreCase("0") || userInfo.getBornMonth().equalsIgnoreCase("0")
				|| userInfo.getBornDay().equalsIgnoreCase("0")) {
			return null;
		}

		String temp = userInfo.getBornYear();
		temp += "-";
		if (userInfo.getBornMonth().length() < 2) {
			temp += "0";
		}
		temp += userInfo.getBornMonth();
		temp += "-";
		if (userInfo.getBornDay().length() < 2) {
			temp += "0";
		}
		temp += userInfo.getBornDay();

		return temp;
	}

	/**
	 * 获取SDK的版本号
	 */
	public static int getSdkInt() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Alias of getSdkInt.
	 */
	public static int getSdkVersion() {
		return getSdkInt();
	}

	/**
	 * Size code of the player's portrait for this screen (as getScreenLayoutType).
	 */
	public static int getIconSize(Context context) {
		return getScreenLayoutType(context);
	}

	/**
	 * Returns the same value as getIconSize.
	 */
	public static int getIconDimension(Context context) {
		return getScreenLayoutType(context);
	}
	
	/**
	 * 获取当前年份
	 * 
	 * @return int
	 */
	public static int getCurrentYear() {
		// Starts from the device calendar and replaces it with the first four characters of the
		// server time when that string is long enough. Together with getCurrentMonth and
		// getCurrentDay, this expects a "yyyy-MM-dd" prefix; a non-numeric prefix makes parseInt
		// throw NumberFormatException.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		if(null != ServiceClient.getInstance().getServerTime() && ServiceClient.getInstance().getServerTime().length() >= 4){
			year = Integer.parseInt(ServiceClient.getInstance().getServerTime().substring(0, 4));
		}
		return year;
	}

	/**
	 * 获取当前月份
	 * 
	 * @return int
	 */
	public static int getCurrentMonth() {
		// Keeps Calendar's zero-based month: the server's characters 5–6 are parsed and reduced by
		// 1, so "-03-" becomes 2, which matches the fallback.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		if(null != ServiceClient.getInstance().getServerTime() && ServiceClient.getInstance().getServerTime().length() >= 7){
			month = Integer.parseInt(ServiceClient.getInstance().getServerTime().substring(5, 7));
			month -= 1;
		}
		return month;
	}

	/**
	 * 获取当前日
	 * 
	 * @return int
	 */
	public static int getCurrentDay() {
		// Server characters 8–9 hold the day of month and are used as they are, because
		// Calendar.DAY_OF_MONTH is one-based too.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		if(null != ServiceClient.getInstance().getServerTime() && ServiceClient.getInstance().getServerTime().length() >= 10){
			day = Integer.parseInt(ServiceClient.getInstance().getServerTime().substring(8, 10));
		}
		return day;
	}
	
	/**
	 * Six tip string ids that getRandomTip picks from with equal chance.
	 */
	private static int[] randomTipIds = new int[] {
		AppResources.StringIds.randomTip1,
		AppResources.StringIds.randomTip2,
		AppResources.StringIds.randomTip3,
		AppResources.StringIds.randomTip4,
		AppResources.StringIds.randomTip5,
		AppResources.StringIds.randomTip6
	};

	/**
	 * The message a friend request starts with, naming the logged-in player.
	 */
	public static String getDefaultMessage(Context context) {
		// Fills the message's format argument with SessionState.nickName.
		return context.getString(AppResources.StringIds.addFriendDefaultMessage, SessionState.nickName);
	}

	public static String getRandomTip(Context context) {
		// A new Random on each call picks an index from 0 to randomTipIds.length - 1.
		Random rand = new Random();
		int index = rand.nextInt(randomTipIds.length);
		return context.getResources().getString(randomTipIds[index]);
	}
	
	/**
	 * wifi是否已连接
	 */
	public static boolean isWifiConnected(Context context){
	    // getNetworkInfo(TYPE_WIFI) may return null on devices without Wi-Fi.
	    ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo network = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    // The Wi-Fi network must be both available and connected; available alone reports false.
	    if(network != null && network.isAvailable() && network.isConnected()){
	        return true;
	    }else{
	        return false;
	    }
	}
	
	//最大允许的文件大小(20 MB)
	public static final int MAX_UPLOAD_FILE_SIZE = 20 * 1048576;
	/**
	 * 判断文件大小的合理性
	 */
	public static boolean isFileTooLarge(int length){
		boolean isTooLarge = false;
		if (length < 0) {
			isTooLarge = true;
		} else if (length >= MAX_UPLOAD_FILE_SIZE) {
			isTooLarge = true;
		}
		
		return isTooLarge;
	}
	
	/**
	 * 格式化给定的文件大小
	 */
	public static String formatFileSize(long size){
		// Picks the unit by threshold, switching at 512 B, 512000 B and 524288000 B. It divides in
		// float by 1024, 1048576 or 1073741824 and prints two decimals in the default locale's
		// format. Examples: 300 gives "300B", 1536 gives "1.50KB", and 600000 gives "0.57MB".
		String ret = "";
		DecimalFormat df = new DecimalFormat("0.00");
		if(size < 512){ //0.5k
			ret = size + "B";
		}else if(size < 512000){ //500k
			ret = df.format((float)size / 1024) + "KB";
		}else if(size < 524288000){ //500M
			ret = df.format((float)size / 1048576) + "MB";
		}else{//GB
			ret = df.format((float)size / 1073741824) + "GB";
		}
		
		return ret;
	}
	
	/**
	 * Keys each entry by its account type. When two entries share a type, the later one replaces
	 * the earlier; an empty list gives an empty map.
	 */
	public static HashMap<Integer, NdThirdAccountTypeInfo> indexByAccountType(List<NdThirdAccountTypeInfo> accTypeList) {
		HashMap<Integer, NdThirdAccountTypeInfo> ret = new HashMap<Integer, NdThirdAccountTypeInfo>();
		for (NdThirdAccountTypeInfo item: accTypeList) {
			ret.put(item.getAccountType(), item);
		}
		return ret;
	}
	
	/**
	 * Prefers the remark stored in the friend's FriendSection when it has non-whitespace text. A
	 * null uin, an unknown friend or a blank remark falls back to nickname, which may itself be
	 * null.
	 */
	public static String getDisplayName(String uin, String nickname) {
		if (null == uin) {
			return nickname;
		}
		FriendSection friendSection = ServiceClient.getInstance().findFriendSection(uin);
		if (friendSection != null) {
			String remark = friendSection.getRemark();
			if (remark != null && remark.trim().length() > 0) {
				return remark;
			}
		}
		return nickname;
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size with its corners cut to a 6-pixel radius;
	 * src is not drawn on.
	 */
	public static Bitmap toRoundedBitmap(Bitmap src) {
		if (src == null) {
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		final int color = 0xffffffff;
		final Paint paint;
		final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 6;
		paint = new Paint();
		paint.setAntiAlias(true);
		// Clears to fully transparent so the cut-off corners stay empty.
		canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the white rounded rectangle was drawn, which is
		// why the mask is painted before the bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return bitmap;
	}
	
	public static int getScreenLayoutType(Context context) {
		// ConfigConstants.lastValue holds the answer for the whole process, with -1 meaning not
		// yet computed. After the first call, rotation or a later version change does not alter
		// the result.
		if (ConfigConstants.lastValue != -1) {
    		return ConfigConstants.lastValue;
    	}
        DisplayMetrics dm = context.getResources().getDisplayMetrics();  
        int screenOrientation = 0;
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        // 取屏幕较长的一边
        screenOrientation = widthPixels >= heightPixels ?  widthPixels : heightPixels;
        // Returns type 1 when the version equals versionLimit or the longer side is at most 480
        // px, otherwise 2. For example, an 800×480 screen gives 2 and a 480×320 screen gives 1.
        if (ServiceClient.getInstance().getVersionNumber() == ConfigConstants.versionLimit || screenOrientation <= 480) {
        	ConfigConstants.lastValue = 1;
        	return ConfigConstants.lastValue;
        } else {
        	ConfigConstants.lastValue = 2;
        	return ConfigConstants.lastValue;
        }
	}
	
	/**
	 * 判断发短信权限
	 */
	public static boolean hasSendSmsPermission(Context context) {
		// Asks the PackageManager about this app's own package name.
		if (context.getPackageManager().checkPermission(
				android.Manifest.permission.SEND_SMS,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}
	/**
	 * <p>读取文件内容成字符串</p>
	 * @param path 文件名
	 * @return 文件内容，失败时返回null
	 */
	public static String  readFileToString(String path) {
		// Reads in 1024-byte chunks, each time copying the bytes gathered so far and the new chunk
		// into a fresh array of their combined length. It decodes only once at the end, so a UTF-8
		// character split across two chunks is still decoded whole. Any open, read or decode
		// failure returns null.
		try {
			FileInputStream fis = new FileInputStream(new File(path));
			byte[] b = new byte[1024];
			int i = 0;
			byte[] small = new byte[0];
			while ((i = fis.read(b)) != -1) {
				byte[] big = new byte[small.length+i];
			    System.arraycopy(small, 0, big, 0, small.length);
			    System.arraycopy(b, 0, big, small.length, i);
			    small = big;
			}
			fis.close();
			return new String(small,"utf-8");
		} catch (FileNotFoundException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Deletes any existing file, creates a new one and writes the JSON text as UTF-8. I/O errors
	 * are printed and swallowed, so callers cannot tell whether the write happened.
	 */
	public static void writeJsonToFile(String path,JSONObject json){
		File file = null;
		FileOutputStream fos = null;
		try {
			file = new File(path);
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(json.toString().getBytes("utf-8"));
			fos.flush();
			fos.close();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
     * 辅助函数，将以dp为单位的值转换为px
     */
    public static int dpToPx(Context context,float dp){
    	// Adding 0.5 before the int cast rounds positive results to the nearest pixel: 15 dp at
    	// density 1.5 is 22.5 + 0.5 = 23 px.
    	DisplayMetrics metrics = context.getResources().getDisplayMetrics(); 
    	return (int) (dp * metrics.density  + 0.5f);
    }
    /**
     * Uses the same rounding in reverse: 45 px at density 1.5 is 30 + 0.5, truncated to 30 dp.
     */
    public static int pxToDp(Context context,float px) {
    	DisplayMetrics metrics = context.getResources().getDisplayMetrics(); 
	    return (int) (px / metrics.density + 0.5f);
	}
    
	/**
	 * Sizes the coverImage view to half the screen width minus 15 dp, with a height 1.85 times
	 * that width. Example: a 720 px screen at density 2 gives 360 - 30 = 330 px wide and
	 * (int)(610.5 + 0.5) = 611 px high. The view must exist under rootView and carry
	 * RelativeLayout.LayoutParams, or the cast or the call on null throws.
	 */
	public static void resizeCoverImage(View rootView) {
		Context context = rootView.getContext();
		ImageView coverImage = (ImageView) rootView.findViewById(AppResources.Id.coverImage);
		int screenWidth = getScreenWidth(context);
		int width = (int) (screenWidth/2f+0.5);
		width = width - dpToPx(context,15);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
		params.width = width;
		int height = (int) (width*1.85+0.5);
		params.height = height;
	}

	/**
	 * 重启应用
	 */
	public static void restartApp(Context context){
		// This runs before the null check, so paused and stopped activities are finished even when
		// context is null and nothing is relaunched.
		finishPausedActivities();
		if (context == null)
			return;
		Intent i = new Intent();
		PackageManager packageManager = context.getPackageManager();
		// Replaces the blank Intent with the package's launcher intent. If the package has no
		// launcher activity this is null, and addFlags then throws.
		i = packageManager.getLaunchIntentForPackage(context.getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The start goes through the activity held by ActivityRouter, not through context.
		Context applicationContext = ActivityRouter.getActivity();
		applicationContext.startActivity(i);
		// Killing the process comes last so the launch request has already been handed to the
		// system.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * 关闭所有不可见或未激活状态的Activity
	 */
	public static void finishPausedActivities(){
	    // Works on the platform's non-public ActivityThread by reflection: it takes the current
	    // thread's mActivities map and finishes the activity of each record whose paused or
	    // stopped flag is set. Each listed reflection exception is printed and ends the loop
	    // early.
	    try  
	    {  
	        Class activityThreadClass = Class.forName("android.app.ActivityThread");  
	        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(activityThreadClass);  
	        Field activitiesField = activityThreadClass.getDeclaredField("mActivities");  
	        activitiesField.setAccessible(true);
	        Map activities = (Map) activitiesField.get(activityThread);  
	        if (activities == null)  
	            activities = (Map) activitiesField.get(activityThread);  

	        for (Object activityRecord : activities.values()) {  
	            Class activityRecordClass = null;  
	            // The record class is found by simple name, accepting either ActivityRecord or
	            // ActivityClientRecord.
	            Class[] popeActivityRecordClasss = activityThreadClass.getDeclaredClasses();  
	            for (Class cls : popeActivityRecordClasss) {  
	                if (cls.getSimpleName().equals("ActivityRecord")
	                	|| cls.getSimpleName().equals("ActivityClientRecord")) {  
	                    activityRecordClass = cls;  
	                    break;  
	                }  
	            }  
	            
	            Field pausedField = activityRecordClass.getDeclaredField("paused");  
	            pausedField.setAccessible(true);
	            boolean paused = pausedField.getBoolean(activityRecord);
	            Field stoppedField = activityRecordClass.getDeclaredField("stopped");  
	            stoppedField.setAccessible(true);
	            boolean stopped = stoppedField.getBoolean(activityRecord);
	            if (paused || stopped) {  
	                Field activityField = activityRecordClass.getDeclaredField("activity");  
	                activityField.setAccessible(true);  
	                Activity activity = (Activity) activityField.get(activityRecord);
	                activity.finish();
	            }  
	        }  
	    } catch (SecurityException e)  
	    {  
	        e.printStackTrace();  
	    } catch (NoSuchFieldException e)  
	    {  
	        e.printStackTrace();  
	    } catch (IllegalArgumentException e)  
	    {  
	        e.printStackTrace();  
	    } catch (IllegalAccessException e)  
	    {  
	        e.printStackTrace();  
	    } catch (NoSuchMethodException e)
	    {  
	        e.printStackTrace();  
	    } catch (ClassNotFoundException e)
	    {  
	        e.printStackTrace();  
	    } catch (InvocationTargetException e)  
	    {  
	        e.printStackTrace();  
	    }  
	}  
}
