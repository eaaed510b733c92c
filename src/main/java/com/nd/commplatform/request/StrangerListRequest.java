/*
 * Requests one page of strangers for an app and returns them as an NdPageList with a total count.
 * requestStrangerList stores appId and pagination, registerListeners wires a NetHandler filtered
 * on requestId, and sendRequest posts AppId, PageNo and PageSize and stores the buffer.
 * verifyCallStack decodes the reply, and on code 0 parseStrangerList splits the flat UserList
 * string into NdStrangerUserInfo objects. Once the handler exists, every outcome gives the
 * callback a page list carrying the caller's pagination, even on failure; only the no-Looper case
 * passes null.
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

public class StrangerListRequest extends GuardedRequest {

	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	
	private final short serviceCode 		= 332;
	private String appId;
	private NdPagination pagination;
	private int requestId;
	private NetHandler requestHandler;
	private ResponsePacket2 response;
	
	/**
	 * pagination must be non-null, since buildParams reads its page index and size; returns the
	 * request id, or -1 when the thread has no Looper.
	 */
	public int requestStrangerList(String appId, NdPagination pagination, Context context, NdCallbackListener callback) {
		this.appId = appId;
		this.pagination = pagination;
		this.context = context;
		this.callback = callback;
		registerListeners();
		if (requestHandler == null) {
			return -1;
		}
		
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	
	/**
	 * Without a Looper no NetHandler is made, so the callback gets -1 with null data and
	 * requestStrangerList returns -1.
	 */
	private void registerListeners() {
		if (Looper.myLooper() != null) {
			requestHandler = new NetHandler();
		}
		if (requestHandler == null) {
			notifyResult(response, -1, null);
			return;
		}
		
		requestHandler.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int seqId, int errorCode) {
				if (seqId == requestId) {
					verifyCallStack(seqId);
				}
			}
		});
		
		requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int seqId, int errorCode) {
				if ((errorCode != 0) && (seqId == requestId)) {
					// Failure paths still send a page list carrying the request's pagination, with
					// no list or total set on it.
					notifyResult(response, -2, buildPageList());
				}
			}
		});
		
		requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int seqId, int errorCode, Exception e) {
				if ((seqId == requestId) && (errorCode != 0)) {
					notifyResult(response, -2, buildPageList());
				}
			}
		});
	}
	
	private void verifyCallStack(int seqId) {
		
		// Read before cancelRequest, which removes this id's entry from pendingRequests.
		ResponseBuffer responseBuffer = pendingRequests.get(seqId);
		cancelRequest();
		
		if (responseBuffer.getData() == null || responseBuffer.getData().length == 0) {
			notifyResult(response, -3, buildPageList());
			return;
		}
		
        response = new ResponsePacket2(responseBuffer.getData());
        
        if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, buildPageList());
		} else {
			// 0 parses the list and 2 clears SessionState inline; other codes and the -3 cases all
			// pass the bare page list.
			int ndErrCode = response.getSessionId();
			
			switch(ndErrCode) {
				case 0:
					FileLogger.debug(tag, "success request data!", context);
					parseStrangerList(ndErrCode);
					break;
				case 2:
					// error 2: clear the cached login state
					FileLogger.error(tag, "this error code is " + ndErrCode, context);
					SessionState.loggedIn = false;
		            SessionState.sessionId = null;	           
		            notifyResult(response, ndErrCode, buildPageList());
					break;
				default:
					FileLogger.error(tag, "this error code is " + ndErrCode, context);
		            notifyResult(response, ndErrCode, buildPageList());
			}
		}
	}
	
	private void parseStrangerList(int errorCode) {
		List<NdStrangerUserInfo> strangerListRet = new ArrayList<NdStrangerUserInfo>();
		String userList = response.getStringField("UserList");
		if (userList != null) {
			// entries are separated by ';', fields within an entry by ','
			String[] userInfoArr = userList.split(";");
			if (userInfoArr != null && userInfoArr.length > 0) {
				for (String userInfo : userInfoArr) {
					String[] userInfoData = userInfo.split(",");
					// An entry needs at least 7 fields or it is skipped; String.split drops
					// trailing empty strings, so "1,n,1,p,c,20," splits into only 6 fields and is
					// dropped.
					if (userInfoData.length >= 7) {
						NdStrangerUserInfo friendInfo = new NdStrangerUserInfo();
						NdBaseUserInfo baseInfo = new NdBaseUserInfo();
						// Field order: 0 uin, 1 nickname and 6 checksum go to NdBaseUserInfo; 2
						// sex, 3 province, 4 city, 5 age and the optional 7 online status go to
						// the stranger entry.
						baseInfo.setUin(userInfoData[0]);
						baseInfo.setNickName(userInfoData[1]);
						baseInfo.setCheckSum(userInfoData[6]);
						friendInfo.setBaseUserInfo(baseInfo);
						
				    	String sex = userInfoData[2];
				    	NdSex sexValue = NdSex.NULL;
				    	// "1" maps to Male, "2" to Female, and anything else to NdSex.NULL.
				    	if (sex != null) {
				    		if (sex.equals("1")) {
				    			sexValue = NdSex.Male;
				    		} else if (sex.equals("2")) {
				    			sexValue = NdSex.Female;
				    		}
				    	}
						friendInfo.setSex(sexValue);
						friendInfo.setProvince(userInfoData[3]);
						friendInfo.setCity(userInfoData[4]);
						String temp = userInfoData[5];
						// A blank age becomes 0; for example "10001,nick,2,prov,city, ,cs" yields
						// a Female entry aged 0 with no online status set.
						if (temp == null || temp.trim().equals("".trim())) {
							temp = "0";
						}
						friendInfo.setAge(Integer.parseInt(temp));	
						// Online status is read only when an eighth field exists, and a blank
						// value is taken as 0.
						if (userInfoData.length >= 8) {
							temp = userInfoData[7];
							if (temp == null || temp.trim().length() == 0) {
								temp = "0";
							}		
							friendInfo.setOnlineStatus(Integer.parseInt(temp));
						}
						strangerListRet.add(friendInfo);
					}
				}
			}
		}
		// A missing or blank TotalCount gives 0, so a reply with no users produces an empty list
		// and a total of 0.
		String temp = response.getStringField("TotalCount");
		if (temp == null || temp.trim().equals("".trim())) {
			temp = "0";
		}
		NdPageList<NdStrangerUserInfo> pageListRet = buildPageList();
		pageListRet.setList(strangerListRet);
		pageListRet.setTotalCount(Integer.parseInt(temp));
    	notifyResult(response, errorCode, pageListRet);
    }
	
	/**
	 * Makes a fresh page list holding only the request's pagination; parseStrangerList adds the
	 * list and total, and error paths send it as it is.
	 */
	private NdPageList<NdStrangerUserInfo> buildPageList() {
		NdPageList<NdStrangerUserInfo> pageListRet = new NdPageList<NdStrangerUserInfo>();
		pageListRet.setPagination(pagination);
		return pageListRet;
	}

	private void cancelRequest() {
		try {
			HttpRequestManager.getInstance().removeHandler(requestId, requestHandler);
	        // Skipped if removeHandler throws; the exception is only printed.
	        pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int sendRequest() {
        ResponseBuffer responseBuffer = new ResponseBuffer();
        requestId = HttpRequestManager.getInstance().sendRequest(ServerConfigCache.getInstance().
        		lookupString(serviceCode, ServiceConfig.urlFriendService), buildPacket(), responseBuffer, null, requestHandler, context);
        pendingRequests.put(requestId, responseBuffer);
        return requestId;
	}
	
	
	private byte[] buildPacket() {
		byte[] b = new RequestPacketBuilder((byte) 0, serviceCode, context).buildParamPacket(
        		buildParams());
		return b;
	}
	
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();
		params.putNonNull("AppId", appId);
		// PageNo and PageSize are the pagination values as decimal strings; for example index 1
		// and size 20 send "1" and "20".
		params.putNonNull("PageNo", String.valueOf(pagination.getPageIndex()));
		params.putNonNull("PageSize", String.valueOf(pagination.getPageSize()));
		return params;
	}
	
}
