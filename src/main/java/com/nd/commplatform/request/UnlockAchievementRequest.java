/*
 * Sends a batch of achievement progress updates and reports only the result code.
 * requestUnlockAchievements stores the list, and registerListeners binds a NetHandler to the
 * thread's Looper. sendRequest then posts a body holding the list as UTF-8 JSON, and the state
 * listener runs verifyCallStack. Unlike the list requests, a success passes null data because the
 * reply body is not parsed. Codes -1, -2 and -3 report a missing Looper, a network failure and
 * empty or invalid data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAchieveUnlockInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnlockAchievementRequest extends GuardedRequest {
	private ResponsePacket2 response;
	private int requestId;

	private HashMap<Integer, ResponseBuffer> pendingRequests;

	private final short protocolId = 510;

	private NetHandler dispatcher;

	/**
	 * Read when the body is built inside sendRequest; a null list sends an empty AchievementList.
	 */
	private List<NdAchieveUnlockInfo> unlockList;

	public UnlockAchievementRequest() {
		pendingRequests = new HashMap<Integer, ResponseBuffer>();
	}

	/**
	 * Returns -1 when no handler could be made, otherwise the request id.
	 */
	public int requestUnlockAchievements(List<NdAchieveUnlockInfo> unlockList,
			Context context, NdCallbackListener callbackListener) {
		this.unlockList = unlockList;
		this.context = context;
		this.callback = callbackListener;

		registerListeners();
		if (null == dispatcher) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerListeners() {
		if (Looper.myLooper() != null) {
			dispatcher = new NetHandler();
		} else {
			// Reset explicitly, so a handler from an earlier call on this object is not reused
			// from a thread without a Looper.
			dispatcher = null;
		}
		if (null == dispatcher) {
			// no looper on this thread to deliver the response
			notifyResult(response, -1, null);
			return;
		}

		dispatcher.setOnStateListener(new NetHandler.OnStateListener() {

			public void onState(int requestId, int state) {
				if (requestId == UnlockAchievementRequest.this.requestId) {
					verifyCallStack(requestId);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {

			public void onStart(int requestId, int state) {
				if (state != 0
						&& requestId == UnlockAchievementRequest.this.requestId) {
					// network failure
					notifyResult(response, -2,
							null);
				}
			}
		});

		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {

			public void onError(int requestId, int state, Exception e) {
				if (requestId == UnlockAchievementRequest.this.requestId
						&& state != 0) {
					// network failure
					notifyResult(response, -2,
							null);
				}
			}
		});
	}

	private void verifyCallStack(int finishedRequestId) {
		ResponseBuffer responseBuffer = pendingRequests.get(finishedRequestId);
		// The pending entry is cancelled and removed before its data is checked.
		removeRequest();
		if (null == responseBuffer.getData()
				|| 0 == responseBuffer.getData().length) {
			// empty or invalid response
			notifyResult(response, -3, null);
			return;
		}

		response = new ResponsePacket2(responseBuffer.getData());

		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}

		// Code 0 passes null data, since there is nothing to parse; code 2 also clears the
		// logged-in flag and session id.
		int errorCode = response.getSessionId();

		switch (errorCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			notifyResult(response, errorCode, null);
			break;
		case 2:// Session过期
			FileLogger.error(tag, "this error code is " + errorCode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			notifyResult(response, errorCode, null);
			break;
		default:
			FileLogger.error(tag, "this error code is " + errorCode, context);
			notifyResult(response, errorCode, null);
			break;
		}

	}

	private void removeRequest() {
		try {
			HttpRequestManager.getInstance().cancelRequest(requestId,
					dispatcher);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private int sendRequest() {
		ResponseBuffer buffer = new ResponseBuffer();
		requestId = HttpRequestManager.getInstance().sendRequest(
				ServerConfigCache.getInstance().lookupString(protocolId,
						ServiceConfig.serviceUrlKey), buildRequestBody(),
				buffer, null, dispatcher, context);
		pendingRequests.put(requestId, buffer);
		return requestId;
	}

	/**
	 * The body is the JSON text as UTF-8 bytes rather than a parameter map.
	 */
	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0x00,
				protocolId, context);
		byte[] json = null;
		try {
			json = buildJson().toString().getBytes(
					"utf-8");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// a one-byte placeholder body when the JSON could not be built
		return builder.buildBodyPacket(json == null ? new byte[1] : json);
	}

	/**
	 * Produces {"AchievementList":[...]} with one object per unlock entry, in list order.
	 */
	private JSONObject buildJson() throws JSONException {
		JSONArray jsonArray = new JSONArray();

		int length = (unlockList == null) ? 0 : unlockList.size();
		for (int i = 0; i < length; i++) {
			NdAchieveUnlockInfo unlockInfo = unlockList.get(i);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("AchievementId", unlockInfo.getAchievementId());
			jsonObject.put("CurrentValue",
					String.valueOf(unlockInfo.getCurrentValue()));
			// In org.json, putting a null value removes the key, so a null display text leaves
			// DisplayText out.
			jsonObject.put("DisplayText", unlockInfo.getDisplayText());
			jsonArray.put(jsonObject);
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("AchievementList", jsonArray);

		return jsonObject;
	}
}
