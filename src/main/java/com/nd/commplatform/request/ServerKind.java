package com.nd.commplatform.request;

/**
 * Server addresses by kind; ServiceConfig.setServerAddress points them at the server.
 */
public class ServerKind {

	/**
	 * Copied from urlServiceBase when the class is first used. These fields do not follow later
	 * changes of urlServiceBase unless they are set again.
	 */
	public static String COMMON = ServiceConfig.urlServiceBase;

	public static String PAYMENT = ServiceConfig.urlServiceBase;
}
