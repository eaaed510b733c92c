package com.nd.commplatform.entry;

/**
 * A friend: base info plus point, emotion and online status.
 */
public class NdFriendUserInfo {
	private NdBaseUserInfo baseUserInfo;
	/**
	 * A string as sent; parse it before doing arithmetic.
	 */
	private String point;
	private String emotion;
	/**
	 * A plain int; its values are not checked here.
	 */
	private int onlineStatus;

	public NdBaseUserInfo getBaseUserInfo() {
		return baseUserInfo;
	}

	public void setBaseUserInfo(NdBaseUserInfo baseUserInfo) {
		this.baseUserInfo = baseUserInfo;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getEmotion() {
		return emotion;
	}

	public void setEmotion(String emotion) {
		this.emotion = emotion;
	}

	public int getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(int onlineStatus) {
		this.onlineStatus = onlineStatus;
	}
}
