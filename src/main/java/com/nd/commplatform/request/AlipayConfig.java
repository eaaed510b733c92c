/*
 * Holds the payment service endpoint as a shared constant.
 */
package com.nd.commplatform.request;

/**
 * 支付相关URL定义
 */
public class AlipayConfig {
	
	public static final String ALIPAY_URL = "https://msp.alipay.com/x.htm";

}
