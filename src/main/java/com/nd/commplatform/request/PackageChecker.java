package com.nd.commplatform.request;

import android.content.Context;

/**
 * Installed-package checks.
 */
public class PackageChecker {

	public static boolean isGameCenterInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GameCenterLauncher.GAME_CENTER_PACKAGE, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
