/*
 * Shared string constants for payment requests: device and session parameter keys, the version,
 * partner, charset and signature keys, the AlixPay method name, and the action, data and platform
 * keys of the secure-payment interface, with "&" as the parameter separator.
 */
package com.nd.commplatform.request;

/**
 * 支付相关常量定义
 */
public class PayConstants {

    public static final String KEY_IMEI = "imei";
    public static final String KEY_IMSI = "imsi";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_SID = "sid";
    public static final String KEY_USER_AGENT = "user_agent";

    public static final String KEY_VERSION = "version";
    public static final String KEY_URL = "URL";
    public static final String KEY_PARTNER = "partner";
    public static final String KEY_CHARSET = "charset";
    public static final String KEY_SIGN_TYPE = "sign_type";
    public static final String KEY_SIGN = "sign";
    public static final String KEY_KEY = "key";
    public static final String PARAM_SEPARATOR = "&";
    
    
    /** 支付宝支付方式 */
    public static final String ALIXPAY_NAME = "AlixPay";
    
    // 安全支付的内容或参数与接口
    public static final String KEY_ACTION = "action";
    /**
     * Value paired with the action key to request an update.
     */
    public static final String ACTION_UPDATE = "update";
    public static final String KEY_DATA = "data";
    public static final String KEY_PLATFORM = "platform";

}
