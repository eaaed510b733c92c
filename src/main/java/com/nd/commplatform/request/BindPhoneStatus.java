package com.nd.commplatform.request;

/**
 * Whether the account has a bound phone, and its number.
 */
public class BindPhoneStatus {
	/**
	 * Set apart from bound; nothing here clears the number when bound turns false.
	 */
	private String phoneNumber;
	private boolean bound;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public boolean isBound() {
		return bound;
	}

	public void setBound(boolean bound) {
		this.bound = bound;
	}
}
