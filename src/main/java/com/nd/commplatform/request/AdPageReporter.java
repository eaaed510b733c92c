package com.nd.commplatform.request;

import android.content.Context;

/**
 * Records the views and clicks of the pause and exit page ads for StatReporter.
 */
public class AdPageReporter {

	/**
	 * Showing an ad records ActionType.BROWSW and clicking records CLICK. The page event separates
	 * the pause page from the exit page, and the ad id is passed as the recorded id.
	 */
	public static void onAdShownOnPause(Context context, int adId) {
		StatReporter.getInstance().recordAction(context, adId, StatReporter.ActionType.BROWSW,
				StatReporter.PageEvent.PAUSE_PAGE);
	}

	public static void onAdClickedOnPause(Context context, int adId) {
		StatReporter.getInstance().recordAction(context, adId, StatReporter.ActionType.CLICK,
				StatReporter.PageEvent.PAUSE_PAGE);
	}

	public static void onAdShownOnExit(Context context, int adId) {
		StatReporter.getInstance().recordAction(context, adId, StatReporter.ActionType.BROWSW,
				StatReporter.PageEvent.EXIT_PAGE);
	}

	public static void onAdClickedOnExit(Context context, int adId) {
		StatReporter.getInstance().recordAction(context, adId, StatReporter.ActionType.CLICK,
				StatReporter.PageEvent.EXIT_PAGE);
	}
}
