package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

/**
 * The app's id and key, and the message-info calls of the toolbar.
 */
public class SdkConfig {

	public static void init(int appId, String appKey) {
		// Writes the same fields as ServiceClient.setAppId and setAppKey.
		SessionState.appId = appId;
		SessionState.appKey = appKey;
	}

	/**
	 * Fetches the message info (count, summary) from the server.
	 */
	public static void requestMessageInfo(Context context, NdCallbackListener<MessageInfoEntry> callback) {
		new ServerInfoRequest().requestInfo(context, callback);
	}

	/**
	 * Fetches the message info again once the player opened the messages, and reports the code.
	 */
	public static void refreshMessageState(Context context, final NdCallbackListener<Void> callback) {
		requestMessageInfo(context, new NdCallbackListener<MessageInfoEntry>() {
			@Override
			public void callback(int code, MessageInfoEntry info) {
				// The message info itself is dropped; only the code reaches the caller, with a
				// null result. A destroyed listener gets nothing.
				if (callback != null && !callback.isDestroy()) {
					callback.callback(code, null);
				}
			}
		});
	}

	public static void markMessagesRead(Context context, NdCallbackListener<Void> callback) {
		// Sends the same request as refreshMessageState; no separate read mark goes to the server.
		refreshMessageState(context, callback);
	}
}
