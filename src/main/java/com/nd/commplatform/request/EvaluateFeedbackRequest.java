/*
 * Sends a rating with a note for one feedback entry as command 469. submitEvaluation stores its
 * arguments in fields, sets the command fields and then calls start; addParams copies the stored
 * values into the request parameters.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class EvaluateFeedbackRequest extends AbstractRequest {
	
	private String feedbackId;
	private int evaluate;
	private String note;

	public EvaluateFeedbackRequest() {
		super();
	}

	public void submitEvaluation(Context context,
			String feedbackId,
			int evaluate,
			String note,
			NdCallbackListener<String> callbackListener) {
		this.feedbackId = feedbackId;
		this.evaluate = evaluate;
		this.note = note;
		
		commandId = 469;
		messageType = 1;
		serviceName = ServiceConfig.serviceName;
		start(context, callbackListener);
	}
	
	@Override
	protected void addParams(HashMap params) {
		super.addParams(params);
		
		params.put("FeedbackId", feedbackId);
		// The score goes out as decimal text, so 4 is sent as "4".
		params.put("Evaluate", String.valueOf(evaluate));
		params.put("Note", note);
	}

	protected String parseData(ResponsePacket2 rsq) {
		// Every response yields null, so a successful callback carries no payload.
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
