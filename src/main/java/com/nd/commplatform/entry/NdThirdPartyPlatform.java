package com.nd.commplatform.entry;

/**
 * A third-party platform; login type 1 means the client can log in with it.
 */
public class NdThirdPartyPlatform {
	private String type;
	private String name;
	private String checkSum;
	private int loginType;

	public NdThirdPartyPlatform() {
	}

	public NdThirdPartyPlatform(String type, String name, String checkSum, int loginType) {
		this.type = type;
		this.name = name;
		this.checkSum = checkSum;
		this.loginType = loginType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}
}
