package com.nd.commplatform.entry;

/**
 * An app promoted to the player and the award for trying it.
 */
public class NdAppPromotion {
	private int appId;
	private String appName;
	/**
	 * Compare it with a cached icon's check sum to tell whether the icon changed and must be
	 * fetched again.
	 */
	private String iconChecksum;
	private String awardName;
	private int awardCount;
	private String desc;
	/**
	 * Kept as given; this class does not read it.
	 */
	private String ext;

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

	public String getIconChecksum() {
		return iconChecksum;
	}

	public void setIconChecksum(String iconChecksum) {
		this.iconChecksum = iconChecksum;
	}

	public void setAwardName(String awardName) {
		this.awardName = awardName;
	}

	public int getAwardCount() {
		return awardCount;
	}

	public void setAwardCount(int awardCount) {
		this.awardCount = awardCount;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}
}
