package com.nd.commplatform.entry;

import android.content.Context;

/**
 * What the game gives the platform at start: its context, app id and app key. The platform reads
 * the fields directly. ndVersionCheckStatus 1 lets start-up go on when the start-up check fails.
 */
public class NdAppInfo {
	public Context ctx;
	public int appId;
	public String appKey;
	/**
	 * Defaults to 0, so start-up stops on a failed check unless this is set to 1.
	 */
	public int ndVersionCheckStatus;

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
