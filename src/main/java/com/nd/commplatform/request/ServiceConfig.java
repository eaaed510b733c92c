/*
 * Keeps the SDK's static configuration: version and product strings, encoded and plain server
 * addresses, separators and small numeric constants. Address fields are mutable statics
 * initialized in declaration order, so any field built from urlServiceBase must stay below it or
 * it would read null. setServerAddress rewrites every plain address and ENCODED_C to one base at
 * runtime; the other ENCODED_ strings keep their load-time values. SEPARATOR_CHARS and
 * HEADER_CHARS are three control characters each, and the empty string after the first char makes
 * + concatenate instead of adding char codes.
 */
package com.nd.commplatform.request;

/**
 * 服务访问的配置信息
 * 
 * 
 */
public class ServiceConfig {
    /**
     * SDK版本标识
     */
    public static final String sdkVersion = "3.2.6.4";
    /**
     * 短整形数值1
     */
    public static final short SHORT_ONE = 0x0001;

    /**
     * PhoneVerifyRequest passes this to ServerConfigCache.lookupString to get its send address;
     * the field is not final, and setServerAddress replaces it with the plain base.
     */
    public static String ENCODED_C = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0AAAFD19E8C8F87";

    /**
     * ENCODED_D through ENCODED_P, and ENCODED_S below, are not changed by setServerAddress, so
     * they keep these values after it runs.
     */
    public static String ENCODED_D = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0BC9092929091AF9E86D0AF9E86D19E8C8F87";

    public static String ENCODED_E = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0BC9092929091AF9E86D0AF9E86AB9A8C8BD19E8C8F87";

    public static String ENCODED_F = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0BC9092929091AF9E86D0BC8D9A9B968BD19E8C8F87";

    public static String ENCODED_G = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0B9AFD19E8C8F87";

    public static String ENCODED_H = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0B2AFD19E8C8F87";

    public static String ENCODED_I = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0BEB3D19E8C8F87";

    public static String ENCODED_J = "978B8B8FC5D0D09E8F8F92908D9AD1C6CED19C9092D0BA87BC909B9AD0BABCD19E8C9787";

    public static String ENCODED_K = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0A89A9DAF9E86D0AD9A9C979E8D989AA0B6918B8D90D19E8C8F87";

    public static String ENCODED_L = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0B8AFD19E8C9787";

    public static String ENCODED_M = "978B8B8FC5D0D09E919E93868C8BD18C95D1C6CED19C9092D0BE919ED19E8C9787";

    public static String ENCODED_N = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0A9968D8B8A9E93AF9E86D0AD9A9C979E8D989AA0B6918B8D90D19E8C8F87";

    public static String ENCODED_O = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0A9968D8B8A9E93B290919A86AF9E86D0AD9A9C979E8D989AA0B6918B8D90D19E8C8F87";

    public static String ENCODED_P = "978B8B8FC5D0D08C9A8D89969C9AD18C95D1C6CED19C9092D08A8C9A8D9C9A918B9A8DD0AFB0AFD19E8C9787";

    /**
     * 入口地址
     */
    public static String urlServiceBase = "http://entry.example/";

    /**
     * 更新的入口地址
     */
    public static String updateUrl = urlServiceBase + "Update.ashx?"
        + "PlatformVersion=" + sdkVersion;

    public static String ENCODED_S = "978B8B8FC5D0D08C918C9D9D8CD18C95D1C6CED19C9092D09B9A999E8A938BD19E8C8F87";
    /**
     * 地域数据资源下载地址
     */
    public static String dataServiceUrl = "http://resources.example/resource.ashx";

    /**
     * 入口地址
     */
    public static String sdkServiceUrl = "http://games.example/SdkService/action/";

    /**
     * Server address of each command family; the requests pass them to ServerConfigCache as key.
     */
    public static String urlKey = urlServiceBase, serviceName = urlServiceBase, defaultUrl = urlServiceBase,
        serverUrl = urlServiceBase, serviceKey = urlServiceBase, defaultServer = urlServiceBase,
        server = urlServiceBase, urlFriendService = urlServiceBase, serviceUrlKey = urlServiceBase,
        baseUrl = urlServiceBase, promotionService = urlServiceBase, urlCommand = urlServiceBase,
        RECHARGE_SERVER = urlServiceBase, payServer = urlServiceBase, urlKeyAlt = urlServiceBase,
        urlRecharge = urlServiceBase, shareServer = urlServiceBase, defaultServiceName = urlServiceBase,
        ACCOUNT_SERVER = urlServiceBase, urlUserInfoService = urlServiceBase, urlKeyUserInfo = urlServiceBase,
        urlKeyBalance = urlServiceBase, thirdPlatformServer = urlServiceBase, promotionKey = urlServiceBase,
        PAY_SERVER = urlServiceBase;

    /**
     * Address the statistics are posted to.
     */
    public static String DATA_SERVICE_URL = urlServiceBase + "Stat.ashx";

    /**
     * Points every server address above, ServerKind's and ENCODED_C (the address act 60 is sent
     * to) at base, e.g. "http://127.0.0.1:8080/".
     */
    public static void setServerAddress(String base) {
        // These assignments use the parameter rather than urlServiceBase, so their order does not
        // matter.
        urlServiceBase = base;
        updateUrl = base + "Update.ashx?" + "PlatformVersion=" + sdkVersion;
        // At load, dataServiceUrl and sdkServiceUrl point at their own hosts; after this call they
        // sit under base as well.
        dataServiceUrl = base + "resource.ashx";
        sdkServiceUrl = base + "SdkService/action/";
        DATA_SERVICE_URL = base + "Stat.ashx";
        // A chained assignment evaluates right to left, so every field in the chain, ENCODED_C
        // included, ends up holding base itself with no path appended.
        urlKey = serviceName = defaultUrl = serverUrl = serviceKey = defaultServer = server = urlFriendService
            = serviceUrlKey = baseUrl = promotionService = urlCommand = RECHARGE_SERVER = payServer = urlKeyAlt
            = urlRecharge = shareServer = defaultServiceName = ACCOUNT_SERVER = urlUserInfoService
            = urlKeyUserInfo = urlKeyBalance = thirdPlatformServer = promotionKey = PAY_SERVER = ENCODED_C = base;
        // Two ServerKind fields are overwritten with the same base.
        ServerKind.COMMON = ServerKind.PAYMENT = base;
    }

    /**
     * SDK的加密信息版本
     */
    public static final String encodingVersion = "8";

    /**
     * 服务的传输编码
     */
    public static final String charsetUtf8 = "utf-8";

    /**
     * 分号分隔符
     */
    public static final String separatorSemicolon = ";";

    /**
     * 逗号分隔符
     */
    public static final String separatorComma = ",";

    /**
     * 分隔符字符串
     */
    public static final String SEPARATOR_CHARS = (char) 3 + "" + (char) 4
        + (char) 5;

    /**
     * 头部字符串
     */
    public static final String HEADER_CHARS = (char) 0 + "" + (char) 1
        + (char) 2;

    /**
     * SDK产品Id
     */
    public static final String productId = "10001";

    /**
     * 公钥
     */
    public static final String PUBLIC_KEY = "B38B9F5D42DEF0BDEF067D3009B1E92475E130399C9DC7CC31F0361D6581D0245CB3AE5664D9337D9370C5CC842D9362F4F51A259DDF928080457A40E682A2BB";

    public static final int INT_0 = 0;
    public static final int INT_1 = 1;
    public static final int INT_2 = 2;
    public static final int INT_3 = 3;
    public static final int INT_4 = 4;

    public static final String mccMnc = "460";

    /**
     * Two seconds, going by the milliseconds in its name.
     */
    public static final long DEFAULT_TIMEOUT_MS = 2000;

    /**
     * Powers of two, so they can be OR-ed into one int and tested with & without overlapping.
     */
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;

    /**
     * A zero amount written as a string with two decimal places.
     */
    public static final String zeroAmount = "0.00";

    public static final long LONG_30000 = 30000;
    public static final String resourceDirName = "nd_res";
    public static final String CITY_FILE_NAME = "city.csv";
    public static final int INT_19 = 19;
    public static final String STRING_2 = "2"; // 联运渠道值
}
