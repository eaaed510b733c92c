/*
 * Process-wide connect and read timeouts, 30000 each, replaced by HttpRequestManager's setters.
 */
package com.nd.commplatform.request;

/**
 * HttpRequestManager的timeout配置
 */
public class TimeoutConfig {
	
	protected static int connectTimeout = 30000;

	protected static int readTimeout = 30000;
	
}
