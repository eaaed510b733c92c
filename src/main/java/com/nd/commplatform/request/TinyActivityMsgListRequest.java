/*
 * Fetches one page of activity messages narrowed by friend, app and message type, and delivers
 * NdTinyActivityMsgInfo entries. requestTinyActivityMsgs stores the filters, pagination, context
 * and callback, creates a NetHandler with listeners tied to requestId, and sends them as packet
 * parameters. When the state listener fires, verifyCallStack takes the buffer stored in
 * pendingResults, cancels the session, decodes it and either parses MsgList or reports a status.
 * Each failure path reports an empty page list carrying the request's pagination, not null.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdMsgContent;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdTinyActivityMsgInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TinyActivityMsgListRequest extends GuardedRequest {
	/**
	 * Protocol code 403, used for the URL lookup and the packet header.
	 */
	private final short requestCode = 403;
	private String friendUin; // 用户Uin
	private String appId; // 应用ID
	private String msgType; // 消息类型
	private NdPagination pagination;
	private int requestId;
	private ResponsePacket2 response;
	private NetHandler requestHelper;
	/**
	 * Maps the session id returned by send to the buffer passed with it.
	 */
	private HashMap<Integer, ResponseBuffer> pendingResults = new HashMap<Integer, ResponseBuffer>();

	public int requestTinyActivityMsgs(String friendUin, String appId,
			String msgType, NdPagination pagination, Context context,
			NdCallbackListener cb) {
		this.friendUin = friendUin;
		this.appId = appId;
		this.msgType = msgType;
		this.pagination = pagination;
		this.context = context;
		this.callback = cb;
		registerCallbacks();
		// -1 when the thread had no Looper; the callback was already told -1 with null data.
		if (requestHelper == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerCallbacks() {
		Looper looper = Looper.myLooper();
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
				// Any state value for the current session means the response is ready to read.
				if (sessionId == requestId) {
					verifyCallStack(sessionId);
				}
			}
		});

		requestHelper.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int sessionId, int result) {
				// A nonzero start result for this session gives -2 plus an empty page list; a
				// nonzero error code does the same.
				if (result != 0 && sessionId == requestId) {
					notifyResult(response, -2, createPageList());
				}
			}
		});
		requestHelper.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int sessionId, int errorCode, Exception e) {
				if (sessionId == requestId && errorCode != 0) {
					notifyResult(response, -2, createPageList());
				}
			}
		});
	}

	private void verifyCallStack(int sessionId) {
		// The buffer must be taken before cancelRequest removes it from pendingResults.
		ResponseBuffer notifyObj = pendingResults.get(sessionId);
		cancelRequest();
		// An empty body gives -3. response is left from any earlier call, or is null.
		if (notifyObj.getData() == null || notifyObj.getData().length == 0) {
			notifyResult(response, -3, createPageList());
		} else {
			response = new ResponsePacket2(notifyObj.getData());
			if (!response.isValid()) {
				FileLogger.error(tag, "Invalid data!", context);
				notifyResult(response, -3, createPageList());
				return;
			}

			// 0 goes to parseResult, 2 also clears SessionState, and any other status is forwarded
			// with an empty page.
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
				notifyResult(response, errorCode, createPageList());
				break;
			default:
				FileLogger.error(tag, "this error code is " + errorCode,
						context);
				notifyResult(response, errorCode, createPageList());
				break;
			}
		}
	}

	private void parseResult(int errorCode) {
		NdMsgContent msgContent = null;
		NdTinyActivityMsgInfo actMsgInfo = null;
		JSONObject msgInfoData = null;
		ArrayList<NdTinyActivityMsgInfo> userMsgList = new ArrayList<NdTinyActivityMsgInfo>();
		// 解析消息列表
		JSONArray jsArr = response.getArrayField("MsgList");
		// No MsgList, or an empty one, yields a page with no entries.
		if (jsArr != null && jsArr.length() > 0) {
			Integer length = jsArr.length();
			for (int i = 0; i < length; i++) {
				// Only MsgId, Content and SendTime are read. A JSONException on one entry drops
				// that entry alone.
				try {
					msgInfoData = jsArr.getJSONObject(i);
					// 第一层数据
					actMsgInfo = new NdTinyActivityMsgInfo();
					actMsgInfo.setMsgId(msgInfoData.getString("MsgId"));
					msgContent = new NdMsgContent();
					msgContent.setContent(msgInfoData.getString("Content"));
					actMsgInfo.setMsgContent(msgContent);
					actMsgInfo.setSendTime(msgInfoData.getString("SendTime"));
					userMsgList.add(actMsgInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// 解析详细信息
		String totalCountStr = response.getStringField("TotalCount");
		// A null or blank TotalCount becomes "0" before parseInt.
		if (totalCountStr == null || totalCountStr.trim().equals("".trim())) {
			totalCountStr = "0";
		}

		NdPageList<NdTinyActivityMsgInfo> userMsgPageList = createPageList();
		userMsgPageList.setList(userMsgList);
		userMsgPageList.setTotalCount(Integer.parseInt(totalCountStr));
		notifyResult(response, errorCode, userMsgPageList);
	}

	/**
	 * Raw NdPageList, returned both for failures and as the base of the parsed page.
	 */
	private NdPageList createPageList() {
		NdPageList result = new NdPageList();
		result.setPagination(pagination);
		return result;
	}

	private void cancelRequest() {
		try {
			HttpRequestManager helper = HttpRequestManager.getInstance();
			// Exceptions are printed and swallowed so completion handling continues.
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

		// requestId is replaced on each send, so only the latest request on this instance passes
		// the listener checks.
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
		// The caller's filter strings go in as given. The pagination ints follow as decimal text,
		// for example index 1 and size 10 give "1" and "10".
		params.putNonNull("FriendUin", friendUin);
		params.putNonNull("AppId", appId);
		params.putNonNull("Type", msgType);
		params.putNonNull("PageNo", String.valueOf(pagination.getPageIndex()));
		params.putNonNull("PageSize", String.valueOf(pagination.getPageSize()));
		return params;
	}
}
