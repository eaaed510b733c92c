package com.nd.commplatform.entry;

/**
 * A third-party platform; login type 1 means the client can log in with it.
 */
public class NdThirdPartyPlatform {
	private String type;
	private String name;
	private String checkSum;
	private int loginType;

	/**
	 * There are no setters, so an instance made this way keeps type, name and checkSum null and
	 * loginType 0.
	 */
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

	public String getName() {
		return name;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public int getLoginType() {
		return loginType;
	}
}
