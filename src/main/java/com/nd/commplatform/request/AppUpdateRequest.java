/*
 * Asks the service for update details of one app with command 1005 and maps the reply into a
 * TimedRecord: AppVersion as name, DownloadUrl as label, SoftSize as timeout and SoftIdentify as
 * extra. addParams sends the app id, with a negative id sent as 0.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class AppUpdateRequest extends AbstractRequest {
	
	private int appId = 0;
	
	public void requestAppUpdate(Context context, int appId, NdCallbackListener<TimedRecord> listener) {
		this.appId = appId;
		this.commandId = 1005;
		this.messageType = 0;
		this.serviceName = ServiceConfig.defaultServiceName;
		start(context, listener);
	}
	
	@Override
	protected void addParams(HashMap params) {
		super.addParams(params);
		params.put("AppId", String.valueOf(appId < 0 ? 0 : appId));
	}
	
	protected TimedRecord parseAppVersion(ResponsePacket2 response) {
		TimedRecord result = new TimedRecord();
		result.setName(response.getStringField("AppVersion"));
		result.setLabel(response.getStringField("DownloadUrl"));
		try {
			// A missing or non-numeric SoftSize leaves the timeout unset; the exception is
			// swallowed.
			result.setTimeout(Long.parseLong(response.getStringField("SoftSize")));
		} catch (Exception e) {
		}
		result.setExtra(response.getStringField("SoftIdentify"));
		return result;
	}
	
	@Override
	protected void onError(int code) {
		super.onError(code);
	}
	
	@Override
	protected Object parseResponse(ResponsePacket2 data) {
		return parseAppVersion(data);
	}
	
}
