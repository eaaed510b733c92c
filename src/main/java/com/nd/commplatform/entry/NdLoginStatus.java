package com.nd.commplatform.entry;

/**
 * Login state of the player: not logged in, logged in as a guest, or logged in with an account.
 */
public enum NdLoginStatus {
	/**
	 * Declaration order fixes ordinal(), so keep this order if ordinals are stored or compared.
	 */
	NotLogin, GuestLogin, AccountLogin
}
