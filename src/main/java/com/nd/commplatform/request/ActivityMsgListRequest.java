/*
 * Fetches one page of activity messages. requestActivityMsgs stores the pagination, context and
 * callback, then builds a NetHandler whose listeners react only to events for the current
 * requestId, then sends a parameter packet through HttpRequestManager. The ResponseBuffer handed
 * to send is kept in pendingResults under the returned id. When the state listener fires,
 * verifyCallStack reads that buffer, cancels the session and decodes the bytes into
 * ResponsePacket2, then either parses the list or reports a status. Every outcome goes through
 * notifyResult; failures carry an empty NdAllFriendActivityMsgList that still holds the request's
 * pagination.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdActivityMsgInfo;
import com.nd.commplatform.entry.NdAllFriendActivityMsgList;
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

public class ActivityMsgListRequest extends GuardedRequest {
	/**
	 * Protocol code 401, used both to pick the server URL and to build the request packet.
	 */
	private final short requestCode = 401;
	private NdPagination pagination;
	private int requestId;
	private ResponsePacket2 response;
	private NetHandler requestHelper;
	/**
	 * Maps the session id returned by send to the buffer passed with it. verifyCallStack reads the
	 * entry and cancelRequest removes it.
	 */
	private HashMap<Integer, ResponseBuffer> pendingResults = new HashMap<Integer, ResponseBuffer>();

	public int requestActivityMsgs(NdPagination pagination, Context context,
			NdCallbackListener cb) {
		this.pagination = pagination;
		this.context = context;
		this.callback = cb;
		registerCallbacks();
		// -1 means no handler exists. registerCallbacks has already reported -1 with null data,
		// and nothing is sent.
		if (requestHelper == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerCallbacks() {
		// A NetHandler is only created when the calling thread has a Looper; otherwise none is
		// created here and the request ends with -1.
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
				if (sessionId == requestId) {
					verifyCallStack(sessionId);
				}
			}
		});

		requestHelper.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int sessionId, int result) {
				// A nonzero start result for this session is reported as -2 with an empty page
				// list.
				if (result != 0 && sessionId == requestId) {
					notifyResult(response, -2, createActivityPageList());
				}
			}
		});
		requestHelper.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int sessionId, int errorCode, Exception e) {
				// Only a nonzero error code for this session counts; it is reported as -2, the
				// same as a failed start.
				if (sessionId == requestId && errorCode != 0) {
					notifyResult(response, -2, createActivityPageList());
				}
			}
		});
	}

	private void verifyCallStack(int sessionId) {
		// The buffer must be fetched before cancelRequest, because cancelRequest removes this
		// entry from pendingResults.
		ResponseBuffer notifyObj = pendingResults.get(sessionId);
		cancelRequest();
		// With an empty body, response is still whatever an earlier call stored, or null on the
		// first call.
		if (notifyObj.getData() == null || notifyObj.getData().length == 0) {
			notifyResult(response, -3, createActivityPageList());
		} else {
			response = new ResponsePacket2(notifyObj.getData());
			if (!response.isValid()) {
				FileLogger.error(tag, "Invalid data!", context);
				notifyResult(response, -3, createActivityPageList());
				return;
			}

			// The status is read through getSessionId: 0 leads to parsing, 2 also clears
			// SessionState, and any other value is passed on as received.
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
				notifyResult(response, errorCode, createActivityPageList());
				break;
			default:
				FileLogger.error(tag, "this error code is " + errorCode,
						context);
				notifyResult(response, errorCode, createActivityPageList());
				break;
			}
		}
	}

	private void parseResult(int errorCode) {
		NdUserMsgInfo userMsgInfo = null;
		NdBaseUserInfo baseUserInfo = null;
		NdMsgContent msgContent = null;
		NdActivityMsgInfo actMsgInfo = null;
		JSONObject msgInfoData = null;
		ArrayList<NdActivityMsgInfo> userMsgList = new ArrayList<NdActivityMsgInfo>();
		// 解析消息列表
		JSONArray jsArr = response.getArrayField("MsgList");
		if (jsArr != null && jsArr.length() > 0) {
			Integer length = jsArr.length();
			for (int i = 0; i < length; i++) {
				// A JSONException drops only the current entry. For example, if entry 1 of 3 lacks
				// "NickName", the page holds entries 0 and 2.
				try {
					msgInfoData = jsArr.getJSONObject(i);
					// 第一层数据
					actMsgInfo = new NdActivityMsgInfo();
					// NdUserMsgInfo
					userMsgInfo = new NdUserMsgInfo();
					userMsgInfo.setMsgId(msgInfoData.getString("MsgId"));
					// NdBaseUserInfo
					baseUserInfo = new NdBaseUserInfo();
					baseUserInfo.setUin(msgInfoData.getString("FriendUin"));
					baseUserInfo.setNickName(msgInfoData.getString("NickName"));
					baseUserInfo.setCheckSum(msgInfoData.getString("CheckSum"));
					userMsgInfo.setUserInfo(baseUserInfo);
					userMsgInfo.setSendTime(msgInfoData.getString("SendTime"));
					msgContent = new NdMsgContent();
					msgContent.setContent(msgInfoData.getString("Content"));
					userMsgInfo.setMsgContent(msgContent);
					actMsgInfo.setUserMsg(userMsgInfo);

					// NdActivityMsgInfo
					String typeStr = msgInfoData.getString("Type");
					// A blank Type such as "  " trims to "" and becomes type 0.
					if (typeStr == null || typeStr.trim().equals("".trim())) {
						typeStr = "0";
					}
					actMsgInfo.setType(Integer.parseInt(typeStr));

					userMsgList.add(actMsgInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// 解析详细信息
		String totalCountStr = response.getStringField("TotalCount");
		if (totalCountStr == null || totalCountStr.trim().equals("".trim())) {
			totalCountStr = "0";
		}
		// 获取未读消息
		String newMsgCountStr = response.getStringField("NewMsgCount");
		if (newMsgCountStr == null || newMsgCountStr.trim().equals("".trim())) {
			newMsgCountStr = "0";
		}
		// 获取未读系统消息
		String newSysMsgCountStr = response.getStringField("NewSysMsgCount");
		if (newSysMsgCountStr == null
				|| newSysMsgCountStr.trim().equals("".trim())) {
			newSysMsgCountStr = "0";
		}

		NdPageList<NdActivityMsgInfo> userMsgPageList = createPageList();
		userMsgPageList.setList(userMsgList);
		// TotalCount is the server's figure, not the size of userMsgList.
		userMsgPageList.setTotalCount(Integer.parseInt(totalCountStr));

		NdAllFriendActivityMsgList userMsgList2 = new NdAllFriendActivityMsgList();
		userMsgList2.setPageList(userMsgPageList);
		// For example, NewMsgCount "3" with a blank NewSysMsgCount gives 3 and 0.
		userMsgList2.setNewMsgCount(Integer.parseInt(newMsgCountStr));
		userMsgList2.setNewSysMsgCount(Integer.parseInt(newSysMsgCountStr));
		notifyResult(response, errorCode, userMsgList2);
	}
	
	/**
	 * Failure payload: a page list with the pagination but no entries. The unread counters are not
	 * set here.
	 */
	private NdAllFriendActivityMsgList createActivityPageList(){
		NdAllFriendActivityMsgList result = new NdAllFriendActivityMsgList();
		NdPageList<NdActivityMsgInfo> pageList = createPageList();
		result.setPageList(pageList);
		return result;
	}

	private NdPageList createPageList() {
		NdPageList result = new NdPageList();
		result.setPagination(pagination);
		return result;
	}

	/**
	 * Exceptions are printed and swallowed, so verifyCallStack still goes on to notify.
	 */
	private void cancelRequest() {
		try {
			HttpRequestManager helper = HttpRequestManager.getInstance();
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

		// Each send overwrites requestId, so listeners respond only to the latest request made on
		// this instance.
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
		// For example, page index 2 and size 10 give PageNo "2" and PageSize "10".
		params.putNonNull("PageNo", String.valueOf(pagination.getPageIndex()));
		params.putNonNull("PageSize", String.valueOf(pagination.getPageSize()));
		return params;
	}
}
