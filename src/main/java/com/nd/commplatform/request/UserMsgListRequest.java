/*
 * Fetches one page of user messages with sender details, unread count and a read flag.
 * requestUserMsgs stores the pagination, context and callback, creates a NetHandler whose
 * listeners only accept the current requestId, and sends PageNo and PageSize. When the state
 * listener fires, verifyCallStack reads the buffer saved in pendingResults, cancels the session
 * and validates the ResponsePacket2. It then either parses MsgList into NdUserMsgInfo entries or
 * reports the status. Every failure path reports an empty page list that keeps the request's
 * pagination.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdBaseUserInfo;
import com.nd.commplatform.entry.NdMsgContent;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdUserMsgInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMsgListRequest extends GuardedRequest {
	/**
	 * Protocol code 412, used both for the URL lookup and the packet header.
	 */
	private final short requestCode = 412;
	private NdPagination pagination;
	private int requestId;
	private ResponsePacket2 response;
	private NetHandler requestHelper;
	/**
	 * Maps the session id from send to its buffer until cancelRequest removes it.
	 */
	private HashMap<Integer, ResponseBuffer> pendingResults = new HashMap<Integer, ResponseBuffer>();

	public int requestUserMsgs(NdPagination pagination, Context context,
			NdCallbackListener cb) {
		this.pagination = pagination;
		this.context = context;
		this.callback = cb;
		registerCallbacks();
		// -1: no Looper on the calling thread, so no handler exists. The failure has already been
		// reported.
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
				// Any state value for the current session triggers response handling; other
				// sessions are ignored.
				if (sessionId == requestId) {
					verifyCallStack(sessionId);
				}
			}
		});

		requestHelper.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int sessionId, int result) {
				// A nonzero start result gives -2 with an empty page list, as does a nonzero error
				// code below.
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
		// Read before cancelRequest, which deletes this entry.
		ResponseBuffer notifyObj = pendingResults.get(sessionId);
		cancelRequest();
		// An empty body gives -3. response still holds an earlier call's packet, or null.
		if (notifyObj.getData() == null || notifyObj.getData().length == 0) {
			notifyResult(response, -3, createPageList());
		} else {
			response = new ResponsePacket2(notifyObj.getData());
			if (!response.isValid()) {
				FileLogger.error(tag, "Invalid data!", context);
				notifyResult(response, -3, createPageList());
				return;
			}

			// 0 parses, 2 also resets SessionState, and other statuses are forwarded with an empty
			// page.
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
		NdUserMsgInfo userMsgInfo = null;
		NdMsgContent msgContent = null;
		NdBaseUserInfo baseUserInfo = null;
		JSONObject msgInfoData = null;
		ArrayList<NdUserMsgInfo> userMsgList = new ArrayList<NdUserMsgInfo>();
		// 解析消息列表
		JSONArray jsArr = response.getArrayField("MsgList");
		if (jsArr != null && jsArr.length() > 0) {
			Integer length = jsArr.length();
			for (int i = 0; i < length; i++) {
				// A JSONException, for example a missing "CheckSum", skips that entry only; the
				// rest of the page is kept.
				try {
					msgInfoData = jsArr.getJSONObject(i);
					// NdUserMsgInfo
					userMsgInfo = new NdUserMsgInfo();
					userMsgInfo.setMsgId(msgInfoData.getString("MsgId"));
					// NdBaseUserInfo
					baseUserInfo = new NdBaseUserInfo();
					// Sender id is read from "Uin" here.
					baseUserInfo.setUin(msgInfoData.getString("Uin"));
					baseUserInfo.setNickName(msgInfoData.getString("NickName"));
					baseUserInfo.setCheckSum(msgInfoData.getString("CheckSum"));
					userMsgInfo.setUserInfo(baseUserInfo);
					// NdMsgContent
					msgContent = new NdMsgContent();
					msgContent.setContent(msgInfoData.getString("Content"));
					userMsgInfo.setMsgContent(msgContent);
					// sendTime
					userMsgInfo.setSendTime(msgInfoData.getString("SendTime"));
					// newCount
					String newCount = msgInfoData.getString("NewCount");
					// A null or blank NewCount becomes 0.
					if (newCount == null || newCount.trim().equals("".trim())) {
						newCount = "0";
					}
					userMsgInfo.setNewCount(Integer.parseInt(newCount));
					// status
					String status = msgInfoData.getString("State");
					if (status == null || status.trim().equals("".trim())) {
						status = "0";
					}
					// Any nonzero State gives true: "2" becomes true, while "0" or a blank value
					// becomes false.
					userMsgInfo.setStatus(Integer.parseInt(status) == 0 ? false
							: true);
					userMsgList.add(userMsgInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// 解析详细信息
		String totalCountStr = response.getStringField("TotalCount");
		// TotalCount falls back to "0" so parseInt gets a number. It is the server's total, not
		// the size of this page.
		if (totalCountStr == null || totalCountStr.trim().equals("".trim())) {
			totalCountStr = "0";
		}

		NdPageList<NdUserMsgInfo> userMsgPageList = createPageList();
		userMsgPageList.setList(userMsgList);
		userMsgPageList.setTotalCount(Integer.parseInt(totalCountStr));
		notifyResult(response, errorCode, userMsgPageList);
	}

	/**
	 * Raw NdPageList with the request's pagination, used both for failures and for the parsed
	 * result.
	 */
	private NdPageList createPageList() {
		NdPageList result = new NdPageList();
		result.setPagination(pagination);
		return result;
	}

	private void cancelRequest() {
		try {
			HttpRequestManager helper = HttpRequestManager.getInstance();
			// Exceptions are printed and ignored so verifyCallStack still notifies.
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

		// Each send replaces requestId, so only the most recent request on this instance is
		// handled.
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
		// For example, page index 1 and size 15 give PageNo "1" and PageSize "15".
		params.putNonNull("PageNo", String.valueOf(pagination.getPageIndex()));
		params.putNonNull("PageSize", String.valueOf(pagination.getPageSize()));
		return params;
	}
}
