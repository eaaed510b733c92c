/*
 * Holds one user's login settings in memory and persists them to external storage under
 * ndcommplatform/preference. loadFromDisk reads a JSON file (the config path plus ".json") when it
 * exists and otherwise falls back to the XML file at the config path itself. saveToDisk always
 * writes the JSON form, so once a save succeeds the XML is no longer read. In JSON, the user name
 * and auto-login sign are encrypted with AesCipher and hex-encoded, while the other fields are
 * stored as plain values. The static updateMarkTime and isExpired work on the default file and use
 * markTime to tell whether more than a day has passed.
 */
package com.nd.commplatform.request;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LoginInfoStore {
	private final static String PREFERENCE_PATH = "ndcommplatform/preference";
	private final static String CONFIG_FILE_NAME = "config.xml";
	
	private static final String CONFIG_TAG = "config";
	private static final String KEY_USER_NAME = "userName";
	private static final String KEY_AUTO_LOGIN_SIGN = "autoLoginSign";
	private static final String KEY_AUTO_LOGIN = "autoLogin";
	private static final String KEY_SAVE_PASSWORD = "isSavePassword";
	private static final String KEY_SIM_NUM = "simNum";
	private static final String KEY_MARK_TIME = "markTime";
	
	private static final String CIPHER_KEY = "CIPHER_KEY_PLACEHOLDER";
	
	/**
	 * The constructor sets strings to "" and flags to false; readJson also restores those defaults
	 * for absent keys.
	 */
	protected String userName;
	protected String autoLoginSign;
	protected boolean autoLogin;
	protected boolean savePassword;
	protected String simNum;
	/**
	 * Milliseconds since the epoch of the last updateMarkTime call. 0 means no mark, which
	 * isExpired treats as not expired.
	 */
	protected long markTime;
	
	/**
	 * Null selects config.xml as the file name. Any other value is used as given, and the JSON
	 * form appends ".json" to it.
	 */
	protected String fileName;
	
	public LoginInfoStore(String fileName){
		this.fileName = fileName;
		userName = "";
		autoLoginSign = "";
		autoLogin = false;
		savePassword = false;
		simNum = "";
		markTime = 0;
	}

	/**
	 * 从磁盘读取用户配置信息入到内存。
	 */
	public boolean loadFromDisk() {
		// Returns false when external storage is not mounted, the chosen file is missing, or
		// reading fails; the in-memory values then keep their defaults or earlier settings.
		String jsonFilePath = getJsonFilePath();
		File file = new File(jsonFilePath);
		if (file.exists()) {
			return readJson();
		} else {
			return readLegacy();
		}
	}
	
	/**
	 * 保存配置信息到磁盘
	 */
	public boolean saveToDisk() {
		return writeJson();
	}
	
	/**
	 * 更新过期验证标记时间
	 */
	public static void updateMarkTime() {
		// Loads first so the other stored fields are written back unchanged along with the new
		// mark; the null file name targets the default config.xml file.
		LoginInfoStore loginInfoStore = new LoginInfoStore(null);
		loginInfoStore.loadFromDisk();
		loginInfoStore.markTime = System.currentTimeMillis();
		loginInfoStore.saveToDisk();
	}
	
	/**
	 * 判断当前时间是否距离标记时间超过1天
	 */
	public static boolean isExpired() {
		// 86,400,000 ms. Example: a mark at T with the clock at T + 90,000,000 exceeds the limit,
		// so the result is true; a clock set behind the mark returns false.
		long DAY_MILLIS_TIME = 24*60*60*1000;
		LoginInfoStore loginInfoStore = new LoginInfoStore(null);
		loginInfoStore.loadFromDisk();
		if (0 == loginInfoStore.markTime) {
			// 不需要验证过期标记
		} else {
			long currentTime = System.currentTimeMillis();
			if (currentTime > loginInfoStore.markTime) {
				if (currentTime - loginInfoStore.markTime > DAY_MILLIS_TIME) {
					return true; 
				}
			}
		}
		return false;
	}
	
	/**
	 * Setters only change memory and always return true; saveToDisk must be called to persist the
	 * change.
	 */
	public boolean setUserName(String uname){
		userName = uname;
		return true;
	}
	
	public String getUserName(){
		return userName;
	}
	
	public boolean setAutoLoginSign(String autoLoginSign){
		this.autoLoginSign = autoLoginSign;
		return true;
	}
	
	public String getAutoLoginSign(){
		return autoLoginSign;
	}
	
	public boolean setAutoLogin(boolean autologin){
		this.autoLogin = autologin;
		return true;
	}
	
	public boolean getAutoLogin(){
		return autoLogin;
	}
	
	public boolean setSavePassword(boolean savePassword){
		this.savePassword = savePassword;
		return true;
	}
	
	public boolean getSavePassword(){
		return savePassword;
	}
	
	public boolean setSimNum(String simNum){
		this.simNum = simNum;
		return true;
	}
	
	public String getSimNum(){
		return simNum;
	}
	
	private boolean writeJson(){
		// Needs mounted external storage; otherwise nothing is written and false is returned.
		String sdcardState = Environment.getExternalStorageState();  
		if(!sdcardState.equals(Environment.MEDIA_MOUNTED)){  
		   return false;
		}
		String jsonFilePath = getJsonFilePath();
		try {
		    JSONObject jsonObject = new JSONObject();
		    // Empty values stay "" rather than being encrypted. encrypt also yields "" on any
		    // failure, and that empty string is what gets saved.
		    jsonObject.put(KEY_USER_NAME, encrypt(userName));
		    jsonObject.put(KEY_AUTO_LOGIN_SIGN, encrypt(autoLoginSign));
		    jsonObject.put(KEY_AUTO_LOGIN, autoLogin);
		    jsonObject.put(KEY_SAVE_PASSWORD, savePassword);
		    jsonObject.put(KEY_SIM_NUM, simNum);
		    jsonObject.put(KEY_MARK_TIME, markTime);
		    // Opening the stream truncates any existing file, so the JSON is rewritten whole on
		    // each save.
		    FileOutputStream outputStream = new FileOutputStream(
		    		jsonFilePath);
		    outputStream.write(jsonObject.toString().getBytes("UTF-8"));
		    outputStream.close();
		    return true;
		} 
		catch (IllegalArgumentException e) {
		    e.printStackTrace();
		} 
		catch (IllegalStateException e) {
		    e.printStackTrace();
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private boolean readJson(){
		String sdcardState = Environment.getExternalStorageState();  
		if(!sdcardState.equals(Environment.MEDIA_MOUNTED)){  
		   return false;
		}
		String jsonFilePath = getJsonFilePath();
		File jsonFile = new File(jsonFilePath);
		if (!jsonFile.exists()) {
			return false;
		}
		try {
			FileInputStream fileInputStream = new FileInputStream(jsonFile);
			// Reads the whole file as UTF-8 through readStream before parsing it.
			String json = readStream(fileInputStream);
			fileInputStream.close();
			JSONObject jsonObject = new JSONObject(json);
			
			// A missing key, an empty value or an undecryptable value all give "".
			userName = jsonObject.optString(KEY_USER_NAME, "");
			userName = decrypt(userName);
			
			autoLoginSign = jsonObject.optString(KEY_AUTO_LOGIN_SIGN, "");
			autoLoginSign = decrypt(autoLoginSign);
			
			autoLogin = jsonObject.optBoolean(KEY_AUTO_LOGIN, false);
			savePassword = jsonObject.optBoolean(KEY_SAVE_PASSWORD, false);
			
			simNum = jsonObject.optString(KEY_SIM_NUM, "");
			
			// A missing markTime reads as 0, so isExpired skips the age check.
			markTime = jsonObject.optLong(KEY_MARK_TIME, 0);
			
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 把配置信息内容保存为 xml 格式并写入到磁盘
	 */
	private boolean writeXml() {
		String sdcardState = Environment.getExternalStorageState();  
		if(!sdcardState.equals(Environment.MEDIA_MOUNTED)){  
		   return false;
		}
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter xmlWriter  = new StringWriter();
		try {
			xmlSerializer.setOutput(xmlWriter);
			xmlSerializer.startDocument("UTF-8", true);
			
			xmlSerializer.startTag("", CONFIG_TAG);
			
			xmlSerializer.startTag("", KEY_USER_NAME);
			xmlSerializer.text(URLEncoder.encode(userName));
			xmlSerializer.endTag("", KEY_USER_NAME);
			
			xmlSerializer.startTag("", KEY_AUTO_LOGIN_SIGN);
			xmlSerializer.text(this.autoLoginSign);
			xmlSerializer.endTag("", KEY_AUTO_LOGIN_SIGN);
			
			xmlSerializer.startTag("", KEY_AUTO_LOGIN);
			xmlSerializer.text((this.autoLogin)?"1":"0");
			xmlSerializer.endTag("", KEY_AUTO_LOGIN);
			
			xmlSerializer.startTag("", KEY_SAVE_PASSWORD);
			xmlSerializer.text((savePassword)?"1":"0");
			xmlSerializer.endTag("", KEY_SAVE_PASSWORD);
			
			xmlSerializer.startTag("", KEY_SIM_NUM);
			xmlSerializer.text(this.simNum);
			xmlSerializer.endTag("", KEY_SIM_NUM);
			
			xmlSerializer.startTag("", KEY_MARK_TIME);
			xmlSerializer.text(markTime + "");
			xmlSerializer.endTag("", KEY_MARK_TIME);
			
			xmlSerializer.endTag("", CONFIG_TAG);
			
			xmlSerializer.endDocument();
			
			String strXmlWriter = xmlWriter.toString();
			
			FileOutputStream xmlOutputStream  = 
				new FileOutputStream(getConfigFilePath());
			OutputStreamWriter xmlFileWriter  = new OutputStreamWriter(xmlOutputStream);	
			xmlFileWriter.write(strXmlWriter);
			xmlFileWriter.close();
			xmlOutputStream.close();
			return true;
		} 
		catch (IllegalArgumentException e) {
		    e.printStackTrace();
		} 
		catch (IllegalStateException e) {
		    e.printStackTrace();
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reached only when no JSON file exists; reads the XML form instead.
	 */
	private boolean readLegacy() {
		return readXml();
	}
	
	private boolean readXml() {
		String sdcardState = Environment.getExternalStorageState();  
		if(!sdcardState.equals(Environment.MEDIA_MOUNTED)){  
		   return false;
		}
		String configFilePath = getConfigFilePath();
		File configFile = new File(configFilePath);
		if (!configFile.exists()) {
			return false;
		}
		try {
			FileInputStream fileInputStream = new FileInputStream(configFile);
			
			XmlPullParser xmlParser = android.util.Xml.newPullParser();
			xmlParser.setInput(fileInputStream, "UTF-8");
			
			int event = xmlParser.getEventType(); 
			
			while (event != XmlPullParser.END_DOCUMENT) { 
				switch (event){
					case XmlPullParser.START_TAG:
						String tagName = xmlParser.getName();
						// Tag names are matched case-insensitively and unknown tags are skipped.
						// nextText returns the element's text and moves the parser to its closing
						// tag.
						if (tagName.equalsIgnoreCase(KEY_USER_NAME)) {
							
							// In this format, the user name is URL-decoded and not decrypted, and
							// the other strings are taken as written.
							this.userName = URLDecoder.decode(xmlParser.nextText());
						}
						else if (tagName.equalsIgnoreCase(KEY_AUTO_LOGIN_SIGN)) {
							this.autoLoginSign = xmlParser.nextText();
						}
						else if (tagName.equalsIgnoreCase(KEY_AUTO_LOGIN)) {
							String autoLogin = xmlParser.nextText();
							// Empty text or "0" reads as false; any other text reads as true.
							this.autoLogin = (autoLogin.length() ==0 || autoLogin.equalsIgnoreCase("0"))?false:true; 
						}
						else if (tagName.equalsIgnoreCase(KEY_SAVE_PASSWORD)) {
							String savePasswrod = xmlParser.nextText();
							this.savePassword = (savePasswrod.length() ==0 || savePasswrod.equalsIgnoreCase("0"))?false:true; 
						}
						else if (tagName.equalsIgnoreCase(KEY_SIM_NUM)) {
							this.simNum = xmlParser.nextText();
						}
						else if (tagName.equalsIgnoreCase(KEY_MARK_TIME)) {
							String sMarkTime = xmlParser.nextText();
							// Empty text gives 0. Non-numeric text throws NumberFormatException,
							// which the catches below do not handle.
							this.markTime = (sMarkTime.length() == 0)?0:Long.parseLong(sMarkTime);
						}
						break;
				}
				event = xmlParser.next();
			}
			
			fileInputStream.close();
			return true;
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Reads into one growing buffer, and whenever the buffer fills, a copy 1024 bytes larger
	 * replaces it. A 1500-byte stream grows the buffer from 1024 to 2048 and returns a 1500-byte
	 * UTF-8 string.
	 */
	private static String readStream(InputStream inStream) throws IOException{
        byte[] buffer = new byte[1024];
        int len = -1;
        int size = 0;
        // Each read asks only for the space left after size, so reads that return fewer bytes than
        // requested are handled.
        while( (len = inStream.read(buffer, size, buffer.length - size)) != -1){
            size += len;
            if(buffer.length == size){
                byte[] tmp = buffer;
                buffer = new byte[buffer.length + 1024];
                System.arraycopy(tmp, 0, buffer, 0, tmp.length);
            }
        }
        return new String(buffer, 0, size, "UTF-8");
	}
	
	/**
	 * 获取文件路径
	 */
	private String getConfigFilePath() {
		// Falls back to "/sdcard" when the storage directory path is empty.
		String cachePath = Environment.getExternalStorageDirectory().getPath();
		if(cachePath == null || cachePath.equals("")) {
			cachePath = "/sdcard";
		}
		File fileRoot = new File(cachePath + File.separator +
				PREFERENCE_PATH);
		// Attempts to create the directory tree on every call, before any reader or writer opens
		// the file.
		fileRoot.mkdirs();
		
		return fileRoot.getPath() + File.separator +
				((fileName == null)?CONFIG_FILE_NAME:fileName);
	}
	
	private String getJsonFilePath() {
		String configFilePath = getConfigFilePath();
		return configFilePath + ".json";
	}
	
	
	// 加密
	private static String encrypt(String value) {
		// Returns "" for null or empty input and for any failure, so callers cannot tell a failure
		// from an empty value.
		if (TextUtils.isEmpty(value)) {
			return "";
		}
		
		AesCipher desCipher = new AesCipher(CIPHER_KEY);
		byte[] bytes;
		try {
			// Uses the platform default charset, matching the new String call in decrypt.
			bytes = desCipher.encrypt(value.getBytes());
			return HexUtils.bytesToHex(bytes);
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
		
		return "";
	}
	
	// 解密
	private static String decrypt(String chiper) {
		// Reverses encrypt: hex text to bytes, decrypted, then turned into a string. Empty input
		// or any exception gives "".
		if (TextUtils.isEmpty(chiper)) {
			return "";
		}
		
		AesCipher desCipher = new AesCipher(CIPHER_KEY);
		byte[] bytes;
		try {
			bytes = desCipher.decrypt(HexUtils.hexToBytes(chiper));
			return new String(bytes);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	
}
