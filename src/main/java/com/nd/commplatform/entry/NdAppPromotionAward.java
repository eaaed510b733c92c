package com.nd.commplatform.entry;

/**
 * An award won by trying a promoted app.
 */
public class NdAppPromotionAward {
	private String awardMessage;
	private int appId;
	private String appName;
	private int awardCount;
	private String awardName;

	public String getAwardMessage() {
		return awardMessage;
	}

	public void setAwardMessage(String awardMessage) {
		this.awardMessage = awardMessage;
	}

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

	public int getAwardCount() {
		return awardCount;
	}

	public void setAwardCount(int awardCount) {
		this.awardCount = awardCount;
	}

	public String getAwardName() {
		return awardName;
	}

	public void setAwardName(String awardName) {
		this.awardName = awardName;
	}
}
