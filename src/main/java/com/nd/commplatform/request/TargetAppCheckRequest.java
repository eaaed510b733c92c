/*
 * Sends command 1002 to the promotion service with the target app ID added to the request
 * parameters, and reports a Boolean result to the listener.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class TargetAppCheckRequest extends AbstractRequest {
	
	private int targetAppId = 0;// 目标应用id

	public void requestTargetApp(Context context, int appId, NdCallbackListener<Boolean> requestListener)
	{
		// Stored so that addParams can include it when the request is built.
		targetAppId 	= appId;
		commandId 		= 1002;
		messageType 	= 0;
		serviceName 	= ServiceConfig.promotionService;
		
		this.start(context, requestListener);
	}

	@Override
	protected void addParams(HashMap params) {
		super.addParams(params);
		// The ID is sent as a string, so appId 42 becomes "42".
		params.put("TargetAppId", "" + targetAppId);
	}

	@Override
	protected Object parseResponse(ResponsePacket2 response) {
		return parseResult(response);
	}
	
	protected Boolean parseResult(ResponsePacket2 response)
	{
		// The response body is not inspected, so every parsed response yields true.
		boolean result = true;
		
		return new Boolean(result);
	}

	@Override
	protected void onError(int responseCode) {
		super.onError(responseCode);
	}
}
