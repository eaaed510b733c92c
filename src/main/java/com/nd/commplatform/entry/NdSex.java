package com.nd.commplatform.entry;

/**
 * Sex of a user; NULL when not given. On the wire "1" is male and "2" female.
 */
public enum NdSex {
	/**
	 * NULL comes first, so the ordinals of Male (1) and Female (2) equal their wire codes.
	 */
	NULL, Male, Female
}
