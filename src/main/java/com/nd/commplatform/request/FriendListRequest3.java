/*
 * Fetches a page of the friend list, optionally filtered by a user name, and delivers it as an
 * NdPageList<NdFriendUserInfo> through the inherited callback. request() normalises its arguments,
 * registers NetHandler listeners and sends the UserName, PageNo and PageSize parameters; the state
 * listener then decodes the reply in verifyCallStack(). On success parseFriendList() turns the
 * semicolon-separated FriendList field into user objects. When a user name was given,
 * pageLocally() then slices that list to the requested page. Every error path after listener setup
 * still hands the callback an empty page list carrying the current page index and size.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdBaseUserInfo;
import com.nd.commplatform.entry.NdFriendUserInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendListRequest3  extends GuardedRequest {
	private final short commandId = 306;
	
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private ResponsePacket2 response;
	private NetHandler handler;

	private int requestId;
	private String userName;
	/**
	 * Starts at 1 and is only overwritten by page numbers above 1, so on a fresh instance pageNo 0
	 * or 1 both give page 1, while a reused instance keeps its last page for such values.
	 */
	private int pageIndex = 1;
	private int pageSize;
	/**
	 * Holds the full parsed list only when a user name was given; sliceCachedList() reads its
	 * pages from here.
	 */
	private NdPageList<NdFriendUserInfo> ndFriendUserList;

	public int request(String friendUserName, int pageNo, int pageSize, Context context, NdCallbackListener listener) {
		// A null name becomes "", which lets pageLocally() call equals on it and sends an empty
		// UserName.
		if (friendUserName == null) {
			friendUserName = "";
		}
		userName = friendUserName;
		if (pageNo > 1) {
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
		
		// No Looper on this thread means no handler, so the callback gets -1 and nothing is
		// sent.
		if (handler == null) {
			notifyResult(response, -1, null);
			return;
		}
		
		handler.setOnStateListener(new NetHandler.OnStateListener() {
			
			@Override
			public void onState(int id, int state) {
				// State events for any other request id are ignored, so only the reply to the
				// latest send is decoded.
				if(id == requestId){
					verifyCallStack(id);
				}
			}
		});
		
		handler.setOnStartListener(new NetHandler.OnStartListener() {
			
			@Override
			public void onStart(int id, int state) {
				if(state != 0 && id == requestId){
					// A non-zero start or error state for this request is reported as -2 together
					// with an empty page list.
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
		// sendRequest() stored this buffer under the id; removePending() then drops it and
		// unregisters the handler before any result is reported.
		ResponseBuffer buffer = pendingRequests.get(id);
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
		
		// getSessionId() supplies the result code: 0 parses the list, 2 also clears the
		// SessionState login fields, and any other code is reported with an empty page list.
		int resultCode = response.getSessionId();
		switch (resultCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			parseFriendList(resultCode);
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
	
	
	private void parseFriendList(int resultCode) {
		// This local shadows the ndFriendUserList field; only pageLocally() writes the field.
		NdPageList<NdFriendUserInfo> ndFriendUserList= buildPageList();
		
		String count = response.getStringField("TotalCount");
		if (count == null || count.trim().
				equals("".trim())) {
			count = "0";
		}
		ndFriendUserList.setTotalCount(Integer.parseInt(count));
		
		List<NdFriendUserInfo> $ndFriendUsers = new ArrayList<NdFriendUserInfo>();
		String friendList = response.getStringField("FriendList");
		if (friendList != null && !friendList.equals("")) {
			String[] strs = friendList.split(";");
			String s;
			if (null != strs && strs.length > 0) {
				for (String tstr : strs) {
					s = tstr;
					// With limit -1 trailing empty fields are kept, so "7,Ann,10,hi,abc," splits
					// into six fields and its empty online status becomes 0; entries with fewer
					// than six fields are skipped.
					String[] listinfo = s.split(",", -1);
					if (listinfo.length >= 6) {
						NdFriendUserInfo ndFriendUser = new NdFriendUserInfo();
						NdBaseUserInfo baseUserInfo = new NdBaseUserInfo();
						// Field order is uin, nickname, point, emotion, checksum, then online
						// status.
						baseUserInfo.setUin(listinfo[0]);
						baseUserInfo.setNickName(listinfo[1]);
						baseUserInfo.setCheckSum(listinfo[4]);
						ndFriendUser.setBaseUserInfo(baseUserInfo);
						
						ndFriendUser.setPoint(listinfo[2]);
						ndFriendUser.setEmotion(listinfo[3]);

						if (listinfo.length >= 5) {
							String onlineStatus = listinfo[5];
							if (onlineStatus == null || onlineStatus.trim().length() == 0) {
								onlineStatus = "0";
							}
							ndFriendUser.setOnlineStatus(Integer.parseInt(onlineStatus));
						}
						$ndFriendUsers.add(ndFriendUser);
					}
				}
			}
		}
		ndFriendUserList.setList($ndFriendUsers);
		
        ndFriendUserList = this.pageLocally(ndFriendUserList);
		notifyResult(response, resultCode, ndFriendUserList);
	}

    // when a user name is given, the returned list is paged here
    private NdPageList<NdFriendUserInfo> pageLocally(NdPageList<NdFriendUserInfo> $ndFriendUserList) {
    	if (!userName.equals("")) {
    		this.ndFriendUserList = $ndFriendUserList;
        	return this.sliceCachedList(pageIndex, pageSize);
    	} else {
    		return $ndFriendUserList;
    	}
    }    
    
    private NdPageList<NdFriendUserInfo> sliceCachedList(int page, int size) {
        NdPageList<NdFriendUserInfo> $ndFriendUserList = buildPageList();
        if (ndFriendUserList == null) {
            $ndFriendUserList.setTotalCount(0);
        } else {
            List<NdFriendUserInfo> data;
            data = new ArrayList<NdFriendUserInfo>();
            // Example: page 2 with size 10 over 15 parsed users gives start 10 and end 20, clamped
            // to 15, so users 10 to 14 are copied; a page past the end gives start >= end and an
            // empty list.
            int start = (page - 1) * size;
            if (start < 0) {
                start = 0;
            }
            int end = page * size;
            int count = ndFriendUserList.getList().size();
            if (end > count) {
                end = count;
            }
            for (int i = start; i < end; i++) {
                NdFriendUserInfo nfui1 = ndFriendUserList.getList().get(i);
                // Each entry is copied field by field into new NdFriendUserInfo and NdBaseUserInfo
                // objects; only uin, nickname, checksum, point, emotion and online status carry
                // over.
                NdFriendUserInfo nfui2 = new NdFriendUserInfo();
                NdBaseUserInfo bui1 = nfui1.getBaseUserInfo();
                NdBaseUserInfo bui2 = new NdBaseUserInfo();
                bui2.setUin(bui1.getUin());
                bui2.setNickName(bui1.getNickName());
                bui2.setCheckSum(bui1.getCheckSum());
                nfui2.setBaseUserInfo(bui2);
                nfui2.setPoint(nfui1.getPoint());
                nfui2.setEmotion(nfui1.getEmotion());
                nfui2.setOnlineStatus(nfui1.getOnlineStatus());
                data.add(nfui2);
            }
            $ndFriendUserList.setList(data);
            // The total stays the server's TotalCount, not the number of entries in this slice.
            $ndFriendUserList.setTotalCount(ndFriendUserList.getTotalCount());
        }
        return $ndFriendUserList;
    }
		
	/**
	 * Returns a new list whose fresh NdPagination echoes pageIndex and pageSize; error paths send
	 * it without entries.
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
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0,
				commandId, context);
		return builder.buildParamPacket(buildParams());
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();

		params.putNonNull("UserName", userName);
		params.putNonNull("PageNo", String.valueOf(pageIndex));
		params.putNonNull("PageSize", String.valueOf(pageSize));
		return params;
	}
}
