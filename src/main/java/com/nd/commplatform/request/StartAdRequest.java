package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the start page configuration (game-center command 1): the banners and activity notices
 * for this screen size, sent with the last-modified markers the client holds.
 */
public class StartAdRequest extends NetworkRequest<StartConfigPage> {
	public static final int COMMAND_ID = 1;

	private int screenWidth;
	private int screenHeight;
	private String adLastModified;
	private String activityAdLastModified;

	public int execute(Context context, int screenWidth, int screenHeight, String adLastModified,
			String activityAdLastModified, NdCallbackListener<StartConfigPage> callback) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.adLastModified = adLastModified;
		this.activityAdLastModified = activityAdLastModified;
		command = COMMAND_ID;
		type = FLAG_ZERO;
		url = buildPageUrl(command);
		return execute(context, callback);
	}

	@Override
	protected JSONObject buildParams() {
		JSONObject params = new JSONObject();
		try {
			params.put("ScreenWidth", String.valueOf(screenWidth));
			params.put("ScreenHeight", String.valueOf(screenHeight));
			params.put("AdLastModified", adLastModified);
			params.put("ActivityAdLastModified", activityAdLastModified);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	@Override
	protected StartConfigPage parseResponse(ResponsePacket packet) {
		return new StartConfigPage(packet.getJson());
	}
}
