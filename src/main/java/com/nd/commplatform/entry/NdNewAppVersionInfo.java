package com.nd.commplatform.entry;

/**
 * A newer version of the app; update type 1 is a forced update.
 */
public class NdNewAppVersionInfo {
	private String newVersion;
	private String newVersionUrl;
	private String appName;
	private String updateLog;
	private String notify;
	/**
	 * 1 marks a forced update. 0 is the default, and other values are not checked here.
	 */
	private int updateType;
	private int softSize;
	/**
	 * May stay null, so check it before use.
	 */
	private NdSmartUpdateInfo smartUpdateInfo;

	public String getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public String getNewVersionUrl() {
		return newVersionUrl;
	}

	public void setNewVersionUrl(String newVersionUrl) {
		this.newVersionUrl = newVersionUrl;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setUpdateLog(String updateLog) {
		this.updateLog = updateLog;
	}

	public String getNotify() {
		return notify;
	}

	public void setNotify(String notify) {
		this.notify = notify;
	}

	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	public int getSoftSize() {
		return softSize;
	}

	public void setSoftSize(int softSize) {
		this.softSize = softSize;
	}

	public NdSmartUpdateInfo getSmartUpdateInfo() {
		return smartUpdateInfo;
	}

	public void setSmartUpdateInfo(NdSmartUpdateInfo smartUpdateInfo) {
		this.smartUpdateInfo = smartUpdateInfo;
	}
}
