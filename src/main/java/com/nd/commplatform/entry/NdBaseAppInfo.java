package com.nd.commplatform.entry;

/**
 * Id, name and icon check sum of an app.
 */
public class NdBaseAppInfo {
	private int appId;
	private String appName;
	/**
	 * When this differs from the check sum of a cached icon, that cached icon is out of date.
	 */
	private String checkSum;

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}
}
