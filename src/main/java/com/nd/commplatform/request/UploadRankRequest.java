/*
 * Uploads scores for one or more leaderboards and passes the result code to notifyResult.
 * requestUploadRank stores the list and registerListeners binds a NetHandler to the thread's
 * Looper. sendRequest posts the list as UTF-8 JSON under LeaderBoardList, and the state listener
 * runs verifyCallStack. A success passes null data, as the reply body is not read. Codes -1, -2
 * and -3 report a missing Looper, a network failure and empty or invalid data, and code 2 clears
 * the shared login state.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdUploadRankInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadRankRequest extends GuardedRequest {
	private ResponsePacket2 response;
	private int requestId;

	private HashMap<Integer, ResponseBuffer> pendingRequests;

	private final short protocolId = 501;

	private NetHandler dispatcher;

	/**
	 * Read when the body is built; a null list sends an empty LeaderBoardList.
	 */
	private List<NdUploadRankInfo> uploadList;

	public UploadRankRequest() {
		pendingRequests = new HashMap<Integer, ResponseBuffer>();
	}

	/**
	 * Returns -1 when no handler could be made, otherwise the request id. The listener is typed
	 * Integer, yet every path shown here passes null data.
	 */
	public int requestUploadRank(List<NdUploadRankInfo> uploadList,
			Context context,NdCallbackListener<Integer> callbackListener) {
		this.context = context;
		this.callback = callbackListener;
		this.uploadList = uploadList;

		registerListeners();
		if (null == dispatcher) {
			// failure was already reported to the callback
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerListeners() {
		// A NetHandler needs a Looper on the current thread; without one the caller gets -1.
		if (Looper.myLooper() != null) {
			dispatcher = new NetHandler();
		}
		if (null == dispatcher) {
			// no looper on this thread to deliver the response
			notifyResult(response, -1, null);
			return;
		}

		dispatcher.setOnStateListener(new NetHandler.OnStateListener() {

			public void onState(int requestId, int state) {
				// Only events for the current id reach verifyCallStack.
				if (requestId == UploadRankRequest.this.requestId) {
					verifyCallStack(requestId);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {

			public void onStart(int requestId, int state) {
				if (state != 0
						&& requestId == UploadRankRequest.this.requestId) {
					// network failure
					notifyResult(response, -2, null);
				}
			}
		});

		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {

			@Override
			public void onError(int requestId, int state, Exception e) {
				if (requestId == UploadRankRequest.this.requestId
						&& state != 0) {
					// network failure
					notifyResult(response, -2, null);
				}
			}
		});
	}

	private void verifyCallStack(int finishedRequestId) {
		ResponseBuffer responseBuffer = pendingRequests.get(finishedRequestId);
		// The pending entry is cancelled and removed before its data is checked, so it never stays
		// in the map.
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

		// Result code from the packet: 0 and other codes are forwarded with null data, and 2 also
		// clears the logged-in flag and session id.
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
			HttpRequestManager.getInstance().cancelRequest(requestId, dispatcher);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private int sendRequest() {
		ResponseBuffer buffer = new ResponseBuffer();
		requestId = HttpRequestManager.getInstance().sendRequest(
				ServerConfigCache.getInstance().lookupString(protocolId, ServiceConfig.serviceUrlKey),
				buildRequestBody(), buffer, null, dispatcher, context);
		pendingRequests.put(requestId, buffer);
		return requestId;
	}

	/**
	 * The body is the JSON text as UTF-8 bytes rather than a parameter map.
	 */
	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0x00, protocolId,
				context);
		byte[] json = null;
		try {
			json = buildJson().toString().getBytes("utf-8");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// a one-byte placeholder body when the JSON could not be built
		return builder.buildBodyPacket(json == null ? new byte[1] : json);
	}

	/**
	 * Builds one object per upload entry, in list order, with the board id and the three score
	 * values.
	 */
	private JSONObject buildJson() throws JSONException {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = null;

		int length = (uploadList == null) ? 0 : uploadList.size();
		for (int i = 0; i < length; i++) {
			NdUploadRankInfo uploadInfo = uploadList.get(i);
			jsonObject = new JSONObject();
			jsonObject.put("LeaderBoardId", uploadInfo.getLeaderBoardId());
			jsonObject.put("CurrentScore", uploadInfo.getCurrentScore());
			jsonObject.put("HighScore", uploadInfo.getHighScore());
			jsonObject.put("LowScore", uploadInfo.getLowScore());
			// DisplayText is sent only when it is non-null, not the literal text "null" and not
			// blank. "  " and "null" are dropped, while "Top 10" is kept.
			if(uploadInfo.getDisplayText() != null 
					&& !uploadInfo.getDisplayText().equals("null") && !uploadInfo.getDisplayText().trim().equals("".trim())) {
				jsonObject.put("DisplayText", uploadInfo.getDisplayText());
			}
			
			jsonArray.put(jsonObject);
		}
		JSONObject jsonObject2 = new JSONObject();
		jsonObject2.put("LeaderBoardList", jsonArray);

		return jsonObject2;
	}
}
