/*
 * Sends a new feedback message as command 466. submitFeedback stores the type, text, app version,
 * phone number, OS version and app identifier in fields and starts the request; addParams writes
 * each one under its own key, and the parsed result is always null.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class SubmitFeedbackRequest extends AbstractRequest {
	
	private String feedbackType;
	private String content;
	private String appVersion;
	private String phoneNum;
	private String osVersion;
	private String appIdentifier;
	
	public void submitFeedback(Context context,
			String typeId,
			String content,
			String appVersion,
			String phoneNum,
			String osVersion,
			String appIdentifier,
			NdCallbackListener<String> callbackListener) {
		// The typeId argument is kept as feedbackType and sent under FeedbackTypeId.
		this.feedbackType = typeId;
		this.content = content;
		this.appVersion = appVersion;
		this.phoneNum = phoneNum;
		this.osVersion = osVersion;
		this.appIdentifier = appIdentifier;
		
		commandId = 466;
		messageType = 1;
		serviceName = ServiceConfig.serviceName;
		start(context, callbackListener);
	}
	
	@Override
	protected void addParams(HashMap params) {
		super.addParams(params);
		params.put("FeedbackTypeId", feedbackType);
		params.put("Content", content);
		params.put("AppVersion", appVersion);
		params.put("PhoneNum", phoneNum);
		params.put("OsVersion", osVersion);
		params.put("AppIdentifier", appIdentifier);
	}
	
	protected String parseData(ResponsePacket2 rsq) {
		// No response field is read, so a success reaches the callback with a null payload.
		return null;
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
