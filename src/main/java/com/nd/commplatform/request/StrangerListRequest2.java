/*
 * Requests one page of stranger users for a caller-supplied NdPagination and reports it through
 * the inherited callback. request() registers NetHandler listeners for the current thread and
 * sends PageNo and PageSize taken from that pagination. The state listener hands the reply for the
 * matching request id to verifyCallStack(). A result code of 0 leads to parseStrangerList(), which
 * builds NdStrangerUserInfo entries from the FriendList field and pairs them with TotalCount.
 * Error paths after listener setup report an empty page list that carries the same pagination
 * object.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdBaseUserInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdSex;
import com.nd.commplatform.entry.NdStrangerUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StrangerListRequest2 extends GuardedRequest {
	private final short commandId = 309;
	
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private ResponsePacket2 response;
	private NetHandler handler;

	private int requestId;
	/**
	 * The caller's NdPagination, attached to every reported list; it must not be null when
	 * sending, because buildParams() calls its getters.
	 */
	private NdPagination pagination;
	
	public int request(NdPagination page, Context context, NdCallbackListener listener) {
		pagination = page;
		this.context = context;
		callback = listener;
		registerListeners();
		if (handler == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);

		return sendRequest();
	}
	
	/**
	 * Runs on the calling thread: a NetHandler is only built when that thread has a Looper,
	 * otherwise the callback gets -1 at once and request() sends nothing.
	 */
	private void registerListeners() {
		if (Looper.myLooper() != null) {
			handler = new NetHandler();
		}
		
		if (handler == null) {
			notifyResult(response, -1, null);
			return;
		}
		
		handler.setOnStateListener(new NetHandler.OnStateListener() {
			
			@Override
			public void onState(int id, int state) {
				// Only state events for the request sent last reach verifyCallStack(); events for
				// other ids are ignored.
				if(id == requestId){
					verifyCallStack(id);
				}
			}
		});
		
		handler.setOnStartListener(new NetHandler.OnStartListener() {
			
			@Override
			public void onStart(int id, int state) {
				// A non-zero start or error state for this request is reported as -2 with an empty
				// page list.
				if(state != 0 && id == requestId){
					notifyResult(response, -2, buildPageList());
				}
			}
		});

		handler.setOnErrorListener(new NetHandler.OnErrorListener() {
			
			@Override
			public void onError(int id, int state, Exception exception) {
				if(id == requestId && state != 0){
					notifyResult(response, -2, buildPageList());
				}
			}
		});
	}
	
	private void verifyCallStack(int id) {
		ResponseBuffer buffer = pendingRequests.get(id);
		// removePending() runs before the buffer is checked, so the handler is unregistered
		// whatever the outcome.
		removePending();
		if (buffer.getData() == null || buffer.getData().length == 0) {
			notifyResult(response, -3, buildPageList());
			return;
		}

		this.response = new ResponsePacket2(buffer.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, buildPageList());
			return;
		}
		
		// getSessionId() is used as the result code; code 2 also resets SessionState.loggedIn and
		// sessionId before the error is reported.
		int resultCode = response.getSessionId();
		switch (resultCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			parseStrangerList(resultCode);
			break;
		case 2:
			FileLogger.error(tag, "this error code is " + resultCode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			notifyResult(response, resultCode, buildPageList());
			break;
		default:
			FileLogger.error(tag, "this error code is " + resultCode, context);
			notifyResult(response, resultCode, buildPageList());
			break;
		}
	}
	
	private void parseStrangerList(int resultCode) {
		List<NdStrangerUserInfo> users = new ArrayList<NdStrangerUserInfo>();
		String friendList = response.getStringField("FriendList");
		// An entry with no comma is skipped outright; the others need at least seven fields: uin,
		// nickname, sex, province, city, age and checksum, plus an optional online status.
		if (friendList != null) {
			String[] strs = friendList.split(";");
			String s;
			if (null != strs && strs.length > 0) {
				for (String tstr : strs) {
					s = tstr;
					if (-1 == s.indexOf(",")) {
						continue;
					}
					// split(",") drops trailing empty strings, so "9,Bo,1,P,C,,k" keeps seven
					// fields with a blank age that becomes 0, while "9,Bo,1,P,C,20," shrinks to
					// six and is skipped.
					String[] listinfo = s.split(",");

					if (listinfo.length >= 7) {
						NdStrangerUserInfo user = new NdStrangerUserInfo();
			
						NdBaseUserInfo baseUserInfo = new NdBaseUserInfo();
						baseUserInfo.setUin(listinfo[0]);
						baseUserInfo.setNickName(listinfo[1]);
						baseUserInfo.setCheckSum(listinfo[6]);
						user.setBaseUserInfo(baseUserInfo);
						
						String sex = listinfo[2];
						// "1" maps to Male, "2" to Female, and anything else leaves NdSex.NULL.
						NdSex strSex = NdSex.NULL;
						if (sex != null) {
							if (sex.equals("1")) {
								strSex = NdSex.Male;
							} else if (sex.equals("2")) {
								strSex = NdSex.Female;
							}
						}
						user.setSex(strSex);
						
						user.setProvince(listinfo[3]);
						user.setCity(listinfo[4]);
						String age = listinfo[5];
						if (age == null || age.trim().
								equals("".trim())) {
							age = "0";
						}
						user.setAge(Integer.parseInt(age));
						
						// the online status is an optional eighth field
						if (listinfo.length >= 8) {
							String onlineStatus = listinfo[7];
							if (onlineStatus == null || onlineStatus.trim().length() == 0) {
								onlineStatus = "0";
							}
							user.setOnlineStatus(Integer.parseInt(onlineStatus));
						}
						users.add(user);
					}
				}
			}
		}
		
		// The total comes only from TotalCount, with a blank value counting as 0; the number of
		// parsed entries does not feed it.
		String count = response.getStringField("TotalCount");
		if (count == null || count.trim().
				equals("".trim())) {
			count = "0";
		}
		NdPageList list = buildPageList();
		list.setList(users);
		list.setTotalCount(Integer.parseInt(count));
		notifyResult(response, resultCode, list);
	}
	
	/**
	 * Attaches the NdPagination passed to request() rather than building a new one.
	 */
	private NdPageList buildPageList() {
		NdPageList list = new NdPageList();
		list.setPagination(pagination);
		return list;
	}

	private void removePending() {
		try {
			HttpRequestManager.getInstance().unregister(requestId, handler);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		ResponseBuffer responseBuff = new ResponseBuffer();
		requestId = HttpRequestManager.getInstance().send(ServerConfigCache.getInstance().lookupString(commandId, ServiceConfig.defaultUrl), buildRequestBody(),
				responseBuff, null, handler, context);
		pendingRequests.put(requestId, responseBuff);
		return requestId;
	}

	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0,
				commandId, context);
		return builder.buildParamPacket(buildParams());
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();
		params.putNonNull("PageNo", String.valueOf(pagination.getPageIndex()));
		params.putNonNull("PageSize", String.valueOf(pagination.getPageSize()));
		return params;
	}
}
