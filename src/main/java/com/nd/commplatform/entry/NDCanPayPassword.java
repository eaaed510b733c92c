package com.nd.commplatform.entry;

/**
 * Whether paying asks for the pay password: 1 yes, 0 no.
 */
public class NDCanPayPassword {
	/**
	 * Set once in the constructor. Values other than 0 and 1 are not rejected.
	 */
	private final int value;

	public NDCanPayPassword(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
