/*
 * Fetches the entries of one feedback item as command 468, sending its FeedbackId. parseDetail
 * turns the response's FeedbackItem array into ItemInfo objects inside an ItemPage and copies the
 * body's Status into the page total.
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

public class FetchFeedbackDetailRequest extends AbstractRequest {
	
	private String feedbackId;
	
	public void fetchFeedbackDetail(Context context,
			String feedbackId,
			NdCallbackListener<ItemPage> callbackListener) {
		commandId = 468;
		messageType = 1;
		serviceName = ServiceConfig.serviceName;
		this.feedbackId = feedbackId;
		start(context, callbackListener);
	}
	
	@Override
	protected void addParams(HashMap params) {
		super.addParams(params);
		params.put("FeedbackId", feedbackId);
	}

	/**
	 * A missing or empty array gives a page with an empty list, not a null one. An element that is
	 * not a JSON object throws JSONException and is logged and skipped, so three elements with a
	 * bad second one give two items. Content goes to name, ItemType to code and FeedbackTime to
	 * description.
	 */
	protected ItemPage parseDetail(ResponsePacket2 rsq) {
		ItemPage detailPage = new ItemPage();
		List<ItemInfo> detailList = new ArrayList<ItemInfo>();
		JSONArray typeArray = rsq.getArrayField("FeedbackItem");
		if (typeArray != null && typeArray.length() > 0) {
			int arrayLen = typeArray.length();
			for (int i = 0; i < arrayLen; i++) {
				try {
					JSONObject jsonObject = typeArray.getJSONObject(i);
					ItemInfo childInfo = new ItemInfo();
					
					childInfo.setName(getStringField(jsonObject, "Content"));
					childInfo.setCode(getIntField(jsonObject, "ItemType"));
					childInfo.setDescription(getStringField(jsonObject, "FeedbackTime"));
					
					detailList.add(childInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		detailPage.setItems(detailList);
		JSONObject bodyObject = rsq.getJsonBody();
		detailPage.setTotal(getIntField(bodyObject, "Status"));
		return detailPage;
	}
	
	@Override
	protected void onError(int responseCode) {
		super.onError(responseCode);
	}
	@Override
	protected Object parseResponse(ResponsePacket2 result) {
		return parseDetail(result);
	}
}
