/*
 * Fetches the feedback list as command 467, with no parameters beyond the base ones, and parses
 * the FeedbackList array into MessageInfo objects.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchFeedbackListRequest extends AbstractRequest {
	
	public void fetchFeedbackList(Context context,
			NdCallbackListener<List<MessageInfo>> callbackListener) {
		commandId = 467;
		messageType = 1;
		serviceName = ServiceConfig.serviceName;
		start(context, callbackListener);
	}
	
	@Override
	protected void addParams(HashMap params) {
		super.addParams(params);
	}

	/**
	 * Returns an empty list, not null, when the array is missing or empty. Elements that are not
	 * JSON objects throw JSONException and are logged and skipped, so the rest still come through.
	 * FeedbackId is stored as the title, Content as the summary, Status as the count and
	 * FeedbackTime as the url.
	 */
	protected List<MessageInfo> parseFeedbackList(ResponsePacket2 rsq) {
		List<MessageInfo> feedbackList = new ArrayList<MessageInfo>();
		JSONArray typeArray = rsq.getArrayField("FeedbackList");
		if (typeArray != null && typeArray.length() > 0) {
			int arrayLen = typeArray.length();
			for (int i = 0; i < arrayLen; i++) {
				try {
					JSONObject jsonObject = typeArray.getJSONObject(i);
					MessageInfo childInfo = new MessageInfo();
					
					childInfo.setTitle(getStringField(jsonObject, "FeedbackId"));
					childInfo.setSummary(getStringField(jsonObject, "Content"));
					childInfo.setCount(getIntField(jsonObject, "Status"));
					childInfo.setUrl(getStringField(jsonObject, "FeedbackTime"));
					
					feedbackList.add(childInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return feedbackList;
	}
	@Override
	protected void onError(int responseCode) {
		super.onError(responseCode);
	}
	@Override
	protected Object parseResponse(ResponsePacket2 result) {
		return parseFeedbackList(result);
	}
}
