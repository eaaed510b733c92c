/*
 * Converts between dp and pixels using the device density and reports the screen size in pixels,
 * all read from the application context's display metrics.
 */
package com.nd.commplatform.request;

import android.content.Context;

public class ScreenUtils {
    /**
     * 四舍五入偏移量
     */
    private final static float ROUNDING_OFFSET = 0.5f;

    /**
     * 基准密度（160dpi）
     */
    private final static float DEFAULT_DENSITY = 160.0f;

    /**
     * dp转px
     */
    public static int dpToPx(Context context, int dp) {
        // Density is densityDpi divided by 160; at 240 dpi it is 1.5, so 5 dp gives 7.5 + 0.5 =
        // 8.0, which truncates to 8. Adding 0.5 rounds half up only for values that are not
        // negative.
        float density = context.getApplicationContext().getResources().getDisplayMetrics().densityDpi / DEFAULT_DENSITY;
        return (int) (dp * density + ROUNDING_OFFSET);
    }

    /**
     * px转dp
     */
    public static int pxToDp(Context context, int px) {
        float density = context.getApplicationContext().getResources().getDisplayMetrics().densityDpi / DEFAULT_DENSITY;
        // The same density is applied in reverse: at 240 dpi, 10 px gives 6.67 + 0.5, which
        // truncates to 7.
        return (int) (px / density + ROUNDING_OFFSET);
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }
}
