package com.nd.commplatform.request;

/**
 * Checks an account name typed by the player: a user name or an e-mail address.
 */
public class AccountValidator {

	public static final int VALID = 0;
	public static final int INVALID = 1;

	/**
	 * A name passes if DeviceUtil accepts it either as a user name or as an e-mail address.
	 */
	public static int validateUsername(String account) {
		if (DeviceUtil.isValidUsername(account) || DeviceUtil.isValidEmail(account)) {
			return VALID;
		}
		return INVALID;
	}

	/**
	 * check and checkAccount run the same test as validateUsername.
	 */
	public static int check(String account) {
		return validateUsername(account);
	}

	public static int checkAccount(String account) {
		return validateUsername(account);
	}
}
