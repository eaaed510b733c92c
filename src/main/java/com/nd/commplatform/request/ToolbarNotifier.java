package com.nd.commplatform.request;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the floating toolbar that a count was read: type 1 clears its unread messages, type 2 its
 * unread feedback.
 */
public class ToolbarNotifier {
	public static final String ACTION_TOOLBAR_NOTIFY = "com.nd.commplatform.util.action.toolbarnotify";
	public static final String KEY_TOOLBAR_NOTIFY = "com.nd.commplatform.util.intentkey.toolbarnotify";

	public static void sendNotify(Context context, int type) {
		Intent intent = new Intent(ACTION_TOOLBAR_NOTIFY);
		intent.putExtra(KEY_TOOLBAR_NOTIFY, type);
		// Limited to this app, where the toolbar's receiver lives.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
