package com.nd.commplatform.request;

import android.content.Context;

/**
 * The channel id the requests send: the one the server gave at client start-up (act 1).
 */
public class ChannelIdProvider {

	public static String getChannelId(Context context) {
		// The context is not used; the value is whatever SessionState holds now.
		return SessionState.channelId;
	}
}
