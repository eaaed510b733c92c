/*
 * Requests menu data as command 464 with the caller's UpdateTime and MenuValue, and hands the
 * response's JSON body to the callback without parsing it.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

import org.json.JSONObject;

public class FetchMenuInfoRequest extends AbstractRequest {
	
	private String menuValue;
	private String updateTime;

	public FetchMenuInfoRequest() {
		super();
	}
	
	public void fetchMenuInfo(Context context,
			String menuValue,
			String updateTime,
			NdCallbackListener<JSONObject> callbackListener) {
		// Both values are stored before start; addParams copies them into the request parameters.
		this.updateTime = updateTime;
		this.menuValue = menuValue;
		
		commandId = 464;
		messageType = 1;
		serviceName = ServiceConfig.serviceName;
		start(context, callbackListener);
	}

	@Override
	protected void addParams(HashMap params) {
		super.addParams(params);
		
		params.put("UpdateTime", updateTime);
		params.put("MenuValue", menuValue);
	}
	
	protected JSONObject parseData(ResponsePacket2 rsq) {
		// The raw body object is returned; no field is read here.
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
