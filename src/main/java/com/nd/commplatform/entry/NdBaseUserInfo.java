package com.nd.commplatform.entry;

/**
 * Uin, nick name and portrait check sum of a user.
 */
public class NdBaseUserInfo {
	private String uin;
	private String nickName;
	/**
	 * When this differs from the check sum of a cached portrait, the portrait has changed.
	 */
	private String checkSum;

	public String getUin() {
		return uin;
	}

	public void setUin(String uin) {
		this.uin = uin;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}
}
