/*
 * Fetches the friend list for the current session and hands FriendEntry objects to the callback.
 * requestFriendList stores the context and callback, and registerListeners wires a NetHandler
 * filtered on the current requestId. sendRequest posts a packet without a parameter map and keeps
 * its ResponseBuffer under that id. On the state event, verifyCallStack unregisters, checks and
 * decodes the reply, then either parses the FriendList array or reports the error code. Code 2
 * also schedules a reset of SessionState on the main thread.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.request.FriendEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the friend list (service 315) with no parameters and returns a list of FriendEntry,
 * empty when the server sends none.
 */
public class FriendListRequest extends GuardedRequest {

	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	
	private final short serviceCode 		= 315;
	private int requestId;
	private NetHandler requestHandler;
	private ResponsePacket2 response;
	
	/**
	 * Returns the HttpRequestManager request id, or -1 (already sent to the callback) when this
	 * thread has no Looper.
	 */
	public int requestFriendList(Context context, NdCallbackListener<List<FriendEntry>> callback) {
		this.context = context;
		this.callback = callback;
		registerListeners();
		if (requestHandler == null) {
			return -1;
		}
		
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	
	private void registerListeners() {
		// Without a Looper there is no NetHandler, so -1 is reported at once and nothing is
		// sent.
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
					notifyResult(response, -2, null);
				}
			}
		});
		
		requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int seqId, int errorCode, Exception e) {
				if ((seqId == requestId) && (errorCode != 0)) {
					notifyResult(response, -2, null);
				}
			}
		});
	}
	
	private void verifyCallStack(int seqId) {
		
		// Must be read before cancelRequest, which drops this id from pendingRequests.
		ResponseBuffer responseBuffer = pendingRequests.get(seqId);
		cancelRequest();
		
		if (responseBuffer.getData() == null || responseBuffer.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		
        response = new ResponsePacket2(responseBuffer.getData());
        
        if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
		} else {
			// getSessionId carries the server result: 0 parses the list, 2 resets login state, and
			// anything else goes to the callback with null data; failures before this point give
			// -3.
			int ndErrCode = response.getSessionId();
			
			switch(ndErrCode) {
				case 0:
					FileLogger.debug(tag, "success request data!", context);
					parseFriendList(ndErrCode);
					break;
				case 2:
					// error 2: clear the cached login state
					Log.d("GetFriendSimpleInfoAct", "true");
					FileLogger.error(tag, "this error code is " + ndErrCode, context);
                    // Unlike the friend-add path, the reset is posted rather than done inline, so
                    // notifyResult below can run before SessionState is cleared.
                    resetLoginState();
		            notifyResult(response, ndErrCode, null);
					break;
				default:
					FileLogger.error(tag, "this error code is " + ndErrCode, context);
		            notifyResult(response, ndErrCode, null);
			}
		}
	}
	
	private void resetLoginState() {
		// postAtFrontOfQueue puts the reset ahead of messages already queued on the main looper,
		// but it still runs only when that looper next takes a message.
		new Handler(context.getMainLooper()).postAtFrontOfQueue(new Runnable() {
            public void run() {
                SessionState.loggedIn = false;
                SessionState.sessionId = null;
            }
		});
    }
	
	private void parseFriendList(int errorCode) {
		List<FriendEntry> friendListRet = new ArrayList<FriendEntry>();
		JSONArray jArray = response.getArrayField("FriendList");
		// A missing or empty array gives an empty list with code 0, not null.
		if (jArray != null && jArray.length() > 0) {
			int len = jArray.length();
			for (int i = 0; i < len; i++) {
				try {
					// getJSONObject and getString throw JSONException when the item is not an
					// object or Uin, Comment or UpdateTime is missing; that entry is skipped and
					// the rest are still parsed, so three entries with one lacking Comment yield a
					// list of two.
					JSONObject jObj = jArray.getJSONObject(i);
					FriendEntry friendInfo = new FriendEntry();
					friendInfo.setUin(jObj.getString("Uin"));
					friendInfo.setComment(jObj.getString("Comment"));
					friendInfo.setUpdateTime(jObj.getString("UpdateTime"));
					friendListRet.add(friendInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
    	notifyResult(response, errorCode, friendListRet);
    }
	
	private void cancelRequest() {
		try {
			// An exception from removeHandler also skips removing the pendingRequests entry, and
			// is only printed.
			HttpRequestManager.getInstance().removeHandler(requestId, requestHandler);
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
		// Type byte 0 with buildDefaultPacket, so no parameter map is sent, unlike the other
		// requests.
		byte[] b = new RequestPacketBuilder((byte) 0, serviceCode, context).buildDefaultPacket();
		return b;
	}
	
}
