/*
 * Sends command 1004 to the promotion service with only the base parameters and reports the
 * outcome to the listener as a Boolean.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class PromotionCheckRequest extends AbstractRequest {
	
	public void requestCheck(Context context, NdCallbackListener<Boolean> requestListener)
	{
		commandId 		= 1004;
		messageType 	= 0;
		serviceName 	= ServiceConfig.promotionService;
		
		this.start(context, requestListener);
	}

	@Override
	protected void addParams(HashMap params) {
		super.addParams(params);
	}

	@Override
	protected Object parseResponse(ResponsePacket2 response) {
		return parseResult(response);
	}
	
	protected Boolean parseResult(ResponsePacket2 response)
	{
		// The response is not read: every parsed response gives true, and failures go through
		// onError.
		boolean result = true;
		
		return new Boolean(result);
	}

	@Override
	protected void onError(int responseCode) {
		super.onError(responseCode);
	}
}
