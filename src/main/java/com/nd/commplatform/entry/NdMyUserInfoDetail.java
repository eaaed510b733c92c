package com.nd.commplatform.entry;

/**
 * Detailed info of the logged-in user.
 */
public class NdMyUserInfoDetail {
	/**
	 * Null until set.
	 */
	private NdUserInfo userInfo;

	public NdUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(NdUserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
