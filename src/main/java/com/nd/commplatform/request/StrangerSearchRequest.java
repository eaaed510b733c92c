/*
 * Searches for users by name and search type, one page at a time, and reports an NdPageList of
 * NdStrangerUserInfo through the inherited callback. request() stores the search inputs, registers
 * NetHandler listeners on the calling thread and sends UserName, PageNo, PageSize and FindType.
 * When the handler signals a state for the current request id, verifyCallStack() releases the
 * pending entry and validates the reply. On result code 0, parseUserList() converts the
 * semicolon-separated UserList field. Failures after listener setup are reported with an empty
 * page list built from pageIndex and pageSize.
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

public class StrangerSearchRequest  extends GuardedRequest {
	private final short commandId = 303;
	
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private ResponsePacket2 response;
	private NetHandler handler;

	private int requestId;
	/**
	 * Defaults to "1" and is replaced only by a non-blank search type, so a null or blank argument
	 * keeps the previous value.
	 */
	private String findType = "1";
	private String userName;
	private int pageIndex = 1;
	private int pageSize;
	
	public int request(String inputUserName, String searchType, int pageNo, int pageSize, Context context, NdCallbackListener listener) {
		if(searchType != null && !searchType.trim().equals("".trim())){
			findType = searchType;
		}
		userName = inputUserName;
		// A page number below 1 leaves pageIndex unchanged (1 on a fresh instance); only values of
		// 1 or more are stored.
		if(pageNo < 1){
			pageNo = 1;
		} else {
			pageIndex = pageNo;
		}
		this.pageSize = pageSize;
		this.context = context;
		callback = listener;
		registerListeners();
		if (handler == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);

		return sendRequest();
	}
	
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
				// Events for other request ids are ignored, so only the reply to the latest send
				// is decoded.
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
		// Unregistering first releases the handler and the buffer entry on every outcome below.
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
		
		// getSessionId() supplies the result code: 0 parses the users, 2 also clears the
		// SessionState login fields, and any other code is reported with an empty page list.
		int resultCode = response.getSessionId();
		switch (resultCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			parseUserList(resultCode);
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
	
	
	private void parseUserList(int resultCode) {
		NdPageList list = buildPageList();
		
		// The total is parsed first because rows are only read when TotalCount is non-zero; a
		// total of 0 yields an empty list even if UserList has rows.
		String count = response.getStringField("TotalCount");
		if (count == null || count.trim().
				equals("".trim())) {
			count = "0";
		}
		list.setTotalCount(Integer.parseInt(count));
		String userList = response.getStringField("UserList");
		List<NdStrangerUserInfo> users = new ArrayList<NdStrangerUserInfo>();
		if (userList != null) {
			String[] strarray = userList.split(";");
			if (null != strarray && strarray.length > 0
					&& list.getTotalCount() != 0) {
				for (String strs : strarray) {
					// Each row needs at least seven comma fields: uin, nickname, sex, province,
					// city, age and checksum, optionally followed by online status. split(",")
					// drops trailing empty fields, so a row ending in an empty checksum falls
					// below seven and is skipped.
					String[] listvalue = strs.split(",");
					if (listvalue.length >= 7) {
						NdStrangerUserInfo user = new NdStrangerUserInfo();
						
						NdBaseUserInfo baseUserInfo = new NdBaseUserInfo();
						baseUserInfo.setUin(listvalue[0]);
						baseUserInfo.setCheckSum(listvalue[6]);
						baseUserInfo.setNickName(listvalue[1]);
						user.setBaseUserInfo(baseUserInfo);
						
						NdSex sex = NdSex.NULL;
						// "1" maps to Male, "2" to Female, and anything else leaves NdSex.NULL.
						if (listvalue[2].equals("1")) {
							sex = NdSex.Male;
						} else if (listvalue[2].equals("2")) {
							sex = NdSex.Female;
						}
						user.setSex(sex);
						user.setProvince(listvalue[3]);
						user.setCity(listvalue[4]);
						// A blank or non-numeric age defaults to 0.
						int age = 0;
						try {
							age = Integer.parseInt(listvalue[5]);
						} catch (NumberFormatException e) {
							age = 0;
						}
						user.setAge(age);

						// the online status is an optional eighth field
						if (listvalue.length >= 8) {
							String onlineStatus = listvalue[7];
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
		list.setList(users);
		notifyResult(response, resultCode, list);
	}
	
	/**
	 * Builds a fresh NdPagination from pageIndex and pageSize, so every reported list echoes the
	 * page that was asked for.
	 */
	private NdPageList buildPageList() {
		NdPageList list = new NdPageList();
		NdPagination pagination = new NdPagination();
		pagination.setPageIndex(pageIndex);
		pagination.setPageSize(pageSize);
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
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 1,
				commandId, context);
		return builder.buildParamPacket(buildParams());
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();

		params.putNonNull("UserName", userName);
		params.putNonNull("PageNo", String.valueOf(pageIndex));
		params.putNonNull("PageSize", String.valueOf(pageSize));
		params.putNonNull("FindType", findType);
		return params;
	}
}
