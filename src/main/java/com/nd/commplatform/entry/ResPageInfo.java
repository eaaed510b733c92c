package com.nd.commplatform.entry;

/**
 * Share info of the app: text, address and time.
 */
public class ResPageInfo {
	private String appInfo;
	/**
	 * All three stay null until set.
	 */
	private String appUrl;
	/**
	 * dateTime is kept as received; no format is parsed.
	 */
	private String dateTime;

	public String getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
}
