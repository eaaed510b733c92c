package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the exit page configuration (game-center command 3): its ads and ranks for this screen
 * size, sent with the last-modified marker the client holds.
 */
public class ExitRequest extends NetworkRequest<ExitConfigPage> {
	public static final int COMMAND_ID = 3;

	private int screenWidth;
	private int screenHeight;
	private String lastModified;

	public int execute(Context context, int screenWidth, int screenHeight, String lastModified,
			NdCallbackListener<ExitConfigPage> callback) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.lastModified = lastModified;
		// The url is built from command, so command is set before it.
		command = COMMAND_ID;
		type = FLAG_ZERO;
		url = buildPageUrl(command);
		return execute(context, callback);
	}

	@Override
	protected JSONObject buildParams() {
		JSONObject params = new JSONObject();
		try {
			// The screen sizes go out as strings, not numbers.
			params.put("ScreenWidth", String.valueOf(screenWidth));
			params.put("ScreenHeight", String.valueOf(screenHeight));
			// A null marker leaves the key out, because JSONObject.put with a null value removes
			// the name.
			params.put("LastModified", lastModified);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	@Override
	protected ExitConfigPage parseResponse(ResponsePacket packet) {
		return new ExitConfigPage(packet.getJson());
	}
}
