package com.nd.commplatform;

public class NdBroadcastManager {
	
	/**
	 * Broadcast action sent when a login finishes; receivers read the result from the extra keyed
	 * by LOGIN_STATUS.
	 */
	public final static String LOGIN_ACTION = "com.nd.login.result.action";
	public final static String LOGIN_STATUS = "LOGIN_STATUS";
}
