/*
 * Shared constant values for the request package; NetworkRequest.buildPageUrl puts PAGE_COUNT as
 * the last segment of paged service URLs.
 */
package com.nd.commplatform.request;

public class GameCenterConstants {

    /**
     * Both timeouts are written as seconds times 1000, giving 3000 and 5000.
     */
    public final static long SHORT_TIMEOUT = 3 * 1000;
    public final static long LONG_TIMEOUT = 5 * 1000;
    public final static int GAME_CENTER_ID = 104112;
    public final static int MODE_DEFAULT = 0;
    public final static int MODE_ONE = 1;
    public final static int MODE_TWO = 2;
    public final static int MODE_THREE = 3;
    public final static int MODE_FOUR = 4;
    public final static short PROTOCOL_VERSION = (short) 1;
    public final static String CHARSET_UTF8 = "UTF-8";
    public final static int ATTEMPT_LIMIT = 5;
    public final static int PAGE_COUNT = 8;
    public final static String PLATFORM_NAME = "Android";
    public final static int RETRY_LIMIT = 5;

    public final static String FORUM_URL = "http://bbs.forum.example/";

    public final static String DB_NAME = "gamecentersdk.db";

    public final static String ACTION_FORUM_CLOSE = "com.nd.commplatform.forum.close";
    public final static String ACTION_INIT_OVER = "com.nd.commplatform.init.over";
    
    public static final String FORUM_HOST = "http://bbs.forum.example";

    public static final String ENCODING = "utf-8";
}
