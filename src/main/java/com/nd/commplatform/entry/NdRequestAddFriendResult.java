package com.nd.commplatform.entry;

/**
 * Result of a friend request.
 */
public class NdRequestAddFriendResult {
	/**
	 * uin has a setter only; resultCode defaults to 0.
	 */
	private String uin;
	private int resultCode;

	public void setUin(String uin) {
		this.uin = uin;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
}
