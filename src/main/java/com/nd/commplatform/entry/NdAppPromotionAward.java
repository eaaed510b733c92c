package com.nd.commplatform.entry;

/**
 * An award won by trying a promoted app.
 */
public class NdAppPromotionAward {
	/**
	 * Every field starts null or 0 and is filled by its own setter; nothing checks that the fields
	 * agree.
	 */
	private String awardMessage;
	private int appId;
	private String appName;
	private int awardCount;
	private String awardName;

	public void setAwardMessage(String awardMessage) {
		this.awardMessage = awardMessage;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAwardCount(int awardCount) {
		this.awardCount = awardCount;
	}

	public void setAwardName(String awardName) {
		this.awardName = awardName;
	}
}
