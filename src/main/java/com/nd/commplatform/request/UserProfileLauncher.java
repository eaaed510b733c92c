/*
 * Opens the game main view for an app key given as an int or as text.
 */
package com.nd.commplatform.request;

public class UserProfileLauncher {
	public static void showGameMainViewById(String appKey) {
		// A key that does not parse as an int is silently ignored.
		try {
			GameMainView.showGameMainView(Integer.parseInt(appKey));
		} catch (Exception e) {
		}
	}
	public static void showGameMainView(int appKey) {
		GameMainView.showGameMainView(appKey);
	}
}
