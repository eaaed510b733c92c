/*
 * Requests server info with command 4 and no parameters, and turns the response JSON into a
 * MessageInfoEntry.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import org.json.JSONObject;

public class ServerInfoRequest extends NetworkRequest {
	public static final int COMMAND_ID = 4;
	public void requestInfo(Context context, NdCallbackListener<MessageInfoEntry> callback) {
		// url becomes sdkServiceUrl + 4/8, and the id returned by execute is dropped.
		command = COMMAND_ID;
		type = FLAG_ZERO;
		url = buildPageUrl(command);
		execute(context, callback);
	}
	
	@Override
	protected JSONObject buildParams() {
		return null;
	}

	@Override
	protected MessageInfoEntry parseResponse(ResponsePacket packet) {
		MessageInfoEntry msgEntry = new MessageInfoEntry(packet.getJson());
		Log2.logDebug(msgEntry.toString());
		return msgEntry;
	}
}
