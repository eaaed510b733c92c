/*
 * Sends the caller's UpdateTime as command 465 and passes the response's JSON body to the callback
 * unparsed.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

import org.json.JSONObject;

public class FetchPhoneUpdateRequest extends AbstractRequest {

	/**
	 * Set by fetchPhoneUpdate before start and read only by addParams.
	 */
	private String updateTime;
	
	public void fetchPhoneUpdate(Context context,
			String updateTime,
			NdCallbackListener<JSONObject> callbackListener) {
		this.updateTime = updateTime;
		
		commandId = 465;
		messageType = 1;
		serviceName = ServiceConfig.serviceName;
		start(context, callbackListener);
	}
	
	@Override
	protected void addParams(HashMap params) {
		super.addParams(params);
		
		params.put("UpdateTime", updateTime);
	}

	protected JSONObject parseData(ResponsePacket2 rsq) {
		// No fields are checked; whatever body the packet holds is returned.
		return rsq.getJsonBody();
	}
	
	@Override
	protected void onError(int responseCode) {
		super.onError(responseCode);
	}
	@Override
	protected Object parseResponse(ResponsePacket2 result) {
		return parseData(result);
	}
}
