/*
 * Holds shared settings for the request package: the SDK version string, page addresses, storage
 * paths and sub-paths, the charset, and mutable runtime values that other code may change.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.NdMiscCallbackListener;

public class ConfigConstants {
	public static NdMiscCallbackListener.OnPlatformBackground platformBackground = null;
	public static int defaultState = -1;
	public final static String version = "P2.0.0";							//! SDK版本号
	
	public static String blankUrl = "about:blank?Do=";
	public static String encodedValue = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D0BE8F8FBC9A918B9A8DCCD096919B9A87D19E8C8F87";
	public static String loginUrl = "https://reg.portal.example/WapCenter/UserLogin.htm";
	public static String passwordFinderUrl = "https://reg.portal.example/WapCenter/UserPasswordFinder.htm";
	public final static String platformTag = "SAMPLECORP";
	public final static String agreementFileName = "nd_regist_agreement.txt";	//! 注册协议文件名
	/**
	 * Leading and trailing slashes matter because ApkDownloader appends this to the storage root
	 * and then appends a file name to the result.
	 */
	public final static String downloadDirPath = "/ndcommplatform/downapp/";	//! APK下载路径
	public static String storagePath;
	
	public final static String charset = "utf-8";		//! 字符集
	
	public final static int versionBase = 1000000;
	public static int versionLimit = 109999;
	public static int lastValue = -1;
	
	public final static String cacheDirName = "client91_cache";
	
	public final static String bindPath = "/ndcommplatform/bind"; // 绑定号码保存路径
	
	public final static int typeOne = 1;
	public final static int typeTwo = 2;
}
