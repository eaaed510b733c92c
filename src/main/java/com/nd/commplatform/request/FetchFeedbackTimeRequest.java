/*
 * Sends the caller's UpdateTime to the server as command 463 and passes the response's JSON body
 * back to the callback unparsed.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

import org.json.JSONObject;

public class FetchFeedbackTimeRequest extends AbstractRequest {
	
	/**
	 * Stays null until fetchFeedbackTime sets it; a null argument goes into the parameters as
	 * null.
	 */
	private String updateTime = null;

	public FetchFeedbackTimeRequest() {
		super();
	}
	
	public void fetchFeedbackTime(Context context,
			String updateTime,
			NdCallbackListener<JSONObject> callbackListener) {
		this.updateTime = updateTime;
		
		commandId = 463;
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
		// The body object is returned as is; reading its fields is left to the callback.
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
