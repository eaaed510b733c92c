/*
 * Opens platform screens, choosing the target by whether the user is logged in or by whether the
 * game center package is installed.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCommplatform;

public final class GameCenterLauncher2 {
    
    
    public static void openMessageCenter(Context context) {
        if (NdCommplatform.getInstance().isLogined()) {
            NdCommplatform.getInstance().ndEnterSysMessage(context);
        } else {
            // Without a login, the app center opens instead of the message list.
            NdCommplatform.getInstance().ndEnterAppCenter(0, context);
        }
    }
    
    public static void openFeedback(Context context) {
        if (NdCommplatform.getInstance().isLogined()) {
            NdCommplatform.getInstance().ndUserFeedback(context);
        } else {
            // Feedback requires a login, so a logged-out user only sees a toast.
            ToastUtils.showToast(context, ResourceIds.StringIds.feedbackNeedLogin);
        }
    }
    
    public static void openAppCenter(Context context) {
        boolean isInstalled = PackageChecker.isGameCenterInstalled(context);
        if (isInstalled) {
            // The numeric app ID is turned into a string for the game zone call.
            GameCenterLauncher.openGameZone(context, NdCommplatform.getInstance().getAppId() + "", 0);
        } else {
            NdCommplatform.getInstance().ndEnterAppCenter(0, context, 104112);
        }
    }
    
    public static void openUserSetting(Context context) {
        if (NdCommplatform.getInstance().isLogined()) {
            NdCommplatform.getInstance().ndEnterUserSetting(0, context);
        } else {
            // A logged-out user is sent to the app center, as in openMessageCenter.
            NdCommplatform.getInstance().ndEnterAppCenter(0, context);
        }
    }
}
