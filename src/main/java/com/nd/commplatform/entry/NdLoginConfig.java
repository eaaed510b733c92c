package com.nd.commplatform.entry;

/**
 * Account, password and login options.
 */
public class NdLoginConfig {
	private String userName;
	/**
	 * Held as a plain String in memory for as long as this object lives.
	 */
	private String password;
	/**
	 * The two flags are independent, and both default to false.
	 */
	private boolean autoLogin;
	private boolean savePassword;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean isSavePassword() {
		return savePassword;
	}

	public void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword;
	}
}
