/*
 * Fetches every leaderboard defined for an app and passes them to notifyResult as a single page.
 * The flow matches the other request classes here. requestLeaderBoardList stores the app id,
 * registerListeners ties a NetHandler to the thread's Looper, and sendRequest posts a packet
 * carrying only AppId. The state listener then leads to verifyCallStack, which checks the reply
 * and calls parseLeaderBoards on code 0. Codes -1, -2 and -3 report a missing Looper, a network
 * failure and empty or invalid data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdRankInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardRequest extends GuardedRequest {
	private ResponsePacket2 response;
	private int requestId;

	private HashMap<Integer, ResponseBuffer> pendingRequests;

	/**
	 * Used both for the service URL lookup and for RequestPacketBuilder.
	 */
	private final short protocolId = 502;

	private NetHandler dispatcher;

	private int appId;

	public LeaderBoardRequest() {
		pendingRequests = new HashMap<Integer, ResponseBuffer>();
	}

	/**
	 * Returns -1 without sending when the thread has no Looper; otherwise returns the request id.
	 */
	public int requestLeaderBoardList(int appId,Context context,
			NdCallbackListener<NdPageList<NdRankInfo>> callbackListener) {
		this.appId = appId;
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
		// Without a Looper on this thread no handler is made, and the caller gets -1.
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
				// Events for older or foreign ids are ignored; only the current request is parsed.
				if (requestId == LeaderBoardRequest.this.requestId) {
					verifyCallStack(requestId);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {

			public void onStart(int requestId, int state) {
				if (state != 0 && requestId == LeaderBoardRequest.this.requestId) {
					// network failure
					notifyResult(response, -2,
							null);
				}
			}
		});

		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {

			@Override
			public void onError(int requestId, int state, Exception e) {
				if (requestId == LeaderBoardRequest.this.requestId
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
		// The pending entry is cancelled and dropped before the data is read, so completed
		// requests do not stay in the map.
		removeRequest();
		if (null == responseBuffer.getData() || 0 == responseBuffer.getData().length) {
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

		// Result code from the packet: 0 leads to parsing, 2 clears the logged-in flag and session
		// id, anything else is forwarded as is.
		int errorCode = response.getSessionId();

		switch (errorCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			parseLeaderBoards(errorCode);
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

	/**
	 * Each array entry yields an NdRankInfo. LeaderBoardId and LeaderBoardName are required, while
	 * Description and CheckSum are optional.
	 */
	private void parseLeaderBoards(int errorCode) {
		List<NdRankInfo> list = new ArrayList<NdRankInfo>();
		
		JSONArray array = response.getArrayField("LeaderBoardList");
		if ((null != array) && (array.length() > 0)) {
			int size = array.length();
			for (int i = 0; i < size; i++) {
				// The object is created outside the try and added after it, so an entry that fails
				// to parse still appears, with whatever fields were set before the exception.
				NdRankInfo rank = new NdRankInfo();
				try {
					JSONObject temp = array.getJSONObject(i);
					rank.setLeaderBoardId(temp.getString("LeaderBoardId"));
					rank.setLeaderBoardName(temp.getString("LeaderBoardName"));
					if(temp.has("Description")) {
						rank.setDescription(temp.getString("Description"));
					}
					if(temp.has("CheckSum")) {
						rank.setCheckSum(temp.getString("CheckSum"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				list.add(rank);
			}
		}
			String totalCount = response
					.getStringField("TotalCount");
		if ((null == totalCount) || totalCount.trim().equals("")) {
			totalCount = "0";
		}
		NdPageList<NdRankInfo> ver = new NdPageList<NdRankInfo>();
		NdPagination pagination = new NdPagination();
		pagination.setPageIndex(1);
		// The reply has no paging, so one page is built: page 1 with size equal to the total.
		// TotalCount "12" gives page 1 of size 12, and a missing count gives size 0.
		pagination.setPageSize(Integer.parseInt(totalCount));
		ver.setPagination(pagination);
		ver.setTotalCount(Integer.parseInt(totalCount));
		ver.setList(list);
		notifyResult(response, errorCode, ver);
	}

	private void removeRequest() {
		try {
			// Uses the requestId field, which matches the finished id because the listeners filter
			// on it.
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

	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0x00, protocolId,
				context);
		byte[] body = builder.buildBodyPacket(buildParams());
		return body;
	}

	/**
	 * Only AppId is sent; this request carries no paging parameters.
	 */
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();
		
		// 设置应用程序的appid
		params.putNonNull("AppId", String.valueOf(appId));

		return params;
	}
}
