/*
 * Asks the friend service for the remark on one friend uin and passes the Remark string to the
 * callback. requestFriendRemark stores the uin, context and callback, and registerListeners builds
 * a NetHandler whose listeners act only on the current requestId. sendRequest posts a packet with
 * a FriendUin parameter. verifyCallStack then unregisters, validates the reply, and either reads
 * the remark or reports the error code, clearing SessionState on code 2.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class FriendRemarkRequest extends GuardedRequest {

	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	
	private final short serviceCode 		= 314;
	private String friendUin;
	private int requestId;
	private NetHandler requestHandler;
	private ResponsePacket2 response;
	
	
	/**
	 * Returns the id from HttpRequestManager, or -1 after the callback has already had -1 because
	 * this thread has no Looper.
	 */
	public int requestFriendRemark(String friendUin, Context context, NdCallbackListener<String> callback) {
		this.friendUin = friendUin;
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
		// No Looper on this thread means no NetHandler; the callback gets -1 at once and
		// nothing is sent.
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
				// A start or error event with a non-zero code for this id gives the callback -2
				// and null data.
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
		
		// Fetched before cancelRequest, which removes this id's entry from pendingRequests.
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
			// getSessionId holds the result code: 0 reads the remark, while 2, other codes and the
			// -3 cases give null data.
			int ndErrCode = response.getSessionId();
			
			switch(ndErrCode) {
				case 0:
					FileLogger.debug(tag, "success request data!", context);
					parseRemark(ndErrCode);
					break;
				case 2:
					// error 2: clear the cached login state
					FileLogger.error(tag, "this error code is " + ndErrCode, context);
					SessionState.loggedIn = false;
		            SessionState.sessionId = null;
		            notifyResult(response, ndErrCode, null);
					break;
				default:
					FileLogger.error(tag, "this error code is " + ndErrCode, context);
		            notifyResult(response, ndErrCode, null);
			}
		}
	}
	
	private void parseRemark(int errorCode) {
    	// The callback gets code 0 and whatever the Remark field holds, with no check for a
    	// missing or empty value.
    	String remarkRet = response.getStringField("Remark");    	
    	notifyResult(response, errorCode, remarkRet);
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
		// Type byte 0 with a one-entry parameter map holding FriendUin.
		byte[] b = new RequestPacketBuilder((byte) 0, serviceCode, context).buildParamPacket(
        		buildParams());
		return b;
	}
	
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();
		params.putNonNull("FriendUin", friendUin);
		return params;
	}
	
}
