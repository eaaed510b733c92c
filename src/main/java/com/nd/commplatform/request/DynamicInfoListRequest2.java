/*
 * Fetches one page of dynamic info entries and delivers them as NdPageList<DynamicInfo>.
 * requestDynamicInfo stores the pagination, context and callback, prepares a NetHandler whose
 * listeners only act on the current requestId, and sends PageNo and PageSize through
 * HttpRequestManager. The buffer given to send is parked in pendingResults. When the state
 * listener fires, verifyCallStack reads that buffer, cancels the session, validates the packet and
 * either parses MsgList or reports the status. Unlike the list requests that return an empty page
 * on failure, every failure here reports null data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.DynamicInfo;
import com.nd.commplatform.entry.NdMsgContent;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicInfoListRequest2 extends GuardedRequest {
	/**
	 * Protocol code 408, used for the URL lookup and the packet header.
	 */
	private final short requestCode = 408;
	private NdPagination pagination;
	private int requestId;
	private ResponsePacket2 response;
	private NetHandler requestHelper;
	/**
	 * Maps the session id from send to the buffer it fills; cancelRequest removes the entry.
	 */
	private HashMap<Integer, ResponseBuffer> pendingResults = new HashMap<Integer, ResponseBuffer>();

	public int requestDynamicInfo(NdPagination pagination, Context context,
			NdCallbackListener<NdPageList<DynamicInfo>> cb) {
		this.pagination = pagination;
		this.context = context;
		this.callback = cb;
		// Listeners must be registered before sendRequest, because requestHelper is handed to
		// send(). If the handler could not be made, the failure is reported here and nothing
		// is sent.
		registerCallbacks();
		if (requestHelper == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerCallbacks() {
		Looper looper = Looper.myLooper();
		// A handler exists only on a thread with a Looper.
		if (looper != null) {
			requestHelper = new NetHandler();
		}

		if (requestHelper == null) {
			notifyResult(response, -1, null);
			return;
		}

		requestHelper.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int sessionId, int state) {
				// Any state event for this session runs completion handling; the state value
				// itself is not examined.
				if (sessionId == requestId) {
					verifyCallStack(sessionId);
				}
			}
		});

		requestHelper.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int sessionId, int result) {
				// A nonzero start result gives -2 with null data; a nonzero error code below does
				// the same.
				if (result != 0 && sessionId == requestId) {
					notifyResult(response, -2, null);
				}
			}
		});
		requestHelper.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int sessionId, int errorCode, Exception e) {
				if (sessionId == requestId && errorCode != 0) {
					notifyResult(response, -2, null);
				}
			}
		});
	}

	private void verifyCallStack(int sessionId) {
		// Fetched before cancelRequest, which removes the entry.
		ResponseBuffer notifyObj = pendingResults.get(sessionId);
		cancelRequest();
		// A null or empty body gives -3. response keeps any packet from an earlier call, or null.
		if (notifyObj.getData() == null || notifyObj.getData().length == 0) {
			notifyResult(response, -3, null);
		} else {
			response = new ResponsePacket2(notifyObj.getData());
			if (!response.isValid()) {
				FileLogger.error(tag, "Invalid data!", context);
				notifyResult(response, -3, null);
				return;
			}

			// 0 leads to parsing, 2 also drops the SessionState login data, and other statuses go
			// to the callback as they are.
			int errorCode = response.getSessionId();
			switch (errorCode) {
			case 0:
				FileLogger.debug(tag, "success request data!", context);
				parseResult(errorCode);
				break;
			case 2:
				FileLogger.error(tag, "this error code is " + errorCode,
						context);
				SessionState.loggedIn = false;
				SessionState.sessionId = null;
				notifyResult(response, errorCode, null);
				break;
			default:
				FileLogger.error(tag, "this error code is " + errorCode,
						context);
				notifyResult(response, errorCode, null);
				break;
			}
		}
	}

	private void parseResult(int errorCode) {
		NdMsgContent msgContent = null;
		JSONObject msgInfoData = null;
		ArrayList<DynamicInfo> dynamicInfoList = new ArrayList<DynamicInfo>();
		// 解析消息列表
		JSONArray jsArr = response.getArrayField("MsgList");
		// A missing or empty MsgList still produces a page, with no entries and the server's
		// TotalCount.
		if (jsArr != null && jsArr.length() > 0) {
			Integer length = jsArr.length();
			for (int i = 0; i < length; i++) {
				try {
					msgInfoData = jsArr.getJSONObject(i);
					DynamicInfo dynamicInfo = new DynamicInfo();
					dynamicInfo.setMsgId(msgInfoData.getString("MsgId"));
					dynamicInfo.setUin(msgInfoData.getString("FriendUin"));
					dynamicInfo.setNickName(msgInfoData.getString("NickName"));
					// getInt throws JSONException for a non-numeric Type, so that entry is skipped
					// rather than given a default. Earlier and later entries are kept.
					dynamicInfo.setType(msgInfoData.getInt("Type"));
					msgContent = new NdMsgContent();
					msgContent.setContent(msgInfoData.getString("Content"));
					dynamicInfo.setMsgContent(msgContent);
					dynamicInfo.setSendTime(msgInfoData.getString("SendTime"));
					dynamicInfoList.add(dynamicInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// 解析详细信息
		String totalCountStr = response.getStringField("TotalCount");
		// A null or blank TotalCount becomes "0"; for example, "" gives a total of 0.
		if (totalCountStr == null || totalCountStr.trim().equals("".trim())) {
			totalCountStr = "0";
		}

		NdPageList<DynamicInfo> dynamicInfoPageList = createPageList();
		dynamicInfoPageList.setList(dynamicInfoList);
		dynamicInfoPageList.setTotalCount(Integer.parseInt(totalCountStr));
		notifyResult(response, errorCode, dynamicInfoPageList);
	}

	private NdPageList<DynamicInfo> createPageList() {
		NdPageList<DynamicInfo> result = new NdPageList<DynamicInfo>();
		result.setPagination(pagination);
		return result;
	}

	private void cancelRequest() {
		try {
			HttpRequestManager helper = HttpRequestManager.getInstance();
			// Any exception is printed and ignored, so verifyCallStack still reports a result.
			helper.cancel(requestId, requestHelper);
			pendingResults.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		byte[] body;
		ResponseBuffer buffer = new ResponseBuffer();
		HttpRequestManager helper = HttpRequestManager.getInstance();
		String url = ServerConfigCache.getInstance().lookupString(requestCode,
				ServiceConfig.serverUrl);
		body = buildRequestBody();

		// Each call replaces requestId, so only the newest request's events pass the listener
		// checks.
		requestId = helper.send(url, body, buffer, null, requestHelper, context);

		pendingResults.put(requestId, buffer);
		return requestId;
	}

	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder(
				(byte) 0, requestCode, context);
		HashMap<String, String> params = buildParams();
		return builder.buildParamPacket(params);
	}

	private HashMap<String, String> buildParams() {
		NonNullMap<String, String> params;
		FileLogger.debug("TAG", "Set request parameters!", context);
		params = new NonNullMap<String, String>();
		// Page index 3 and size 20 give PageNo "3" and PageSize "20".
		params.putNonNull("PageNo", String.valueOf(pagination.getPageIndex()));
		params.putNonNull("PageSize", String.valueOf(pagination.getPageSize()));
		return params;
	}
}
