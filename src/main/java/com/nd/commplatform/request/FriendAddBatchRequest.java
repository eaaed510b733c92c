/*
 * Sends a batch friend-add request for a list of uins with a note, and reports back to the
 * callback the uins that the server lists. requestFriendAdd stores the inputs in fields.
 * registerListeners builds a NetHandler whose listeners watch for the current requestId, and
 * sendRequest posts the packet and files its ResponseBuffer under that id. When the state listener
 * fires, verifyCallStack takes the buffer, unregisters, decodes a ResponsePacket2 and routes on
 * its code, while the start and error listeners report -2 instead. Each instance keeps one current
 * requestId, so events carrying an earlier id are ignored.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FriendAddBatchRequest extends GuardedRequest {

	/**
	 * Maps each requestId to the buffer that HttpRequestManager fills for it; sendRequest adds an
	 * entry and cancelRequest removes it.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	
	private final short serviceCode 		= 312;
	private String uinList;
	private String note;
	private int requestId;
	private NetHandler requestHandler;
	private ResponsePacket2 response;
	
	/**
	 * Returns the request id from HttpRequestManager, or -1 when no NetHandler could be made, in
	 * which case registerListeners has already given the callback -1.
	 */
	public int requestFriendAdd(List<String> uinList, String note, Context context, NdCallbackListener<List<String>> callback) {
		if (uinList != null && !uinList.isEmpty()) {
			// join the uins with ',' and drop the trailing separator
			StringBuffer sb = new StringBuffer();
			for (String s : uinList) {
				sb.append(s + ",");
			}
			if (sb != null && sb.length() > 0) {
				this.uinList = sb.substring(0, sb.length()-1);	
			}
		}
		// A null or empty list leaves the field unchanged, so it is "" only when no earlier call
		// set it; for example ["101","102"] is stored as "101,102".
		if (this.uinList == null) {
			this.uinList = "";
		}
		this.note = note;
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
		// No Looper means no NetHandler; -1 is reported at once and nothing is sent.
		if (Looper.myLooper() != null) {
			requestHandler = new NetHandler();
		}
		if (requestHandler == null) {
			notifyResult(response, -1, null);
			return;
		}
		
		// Only the state event for the latest requestId leads to parsing; the start and error
		// listeners report -2 only when errorCode is non-zero.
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
		
		// The buffer is read before cancelRequest, because cancelRequest removes this id's entry
		// from pendingRequests.
		ResponseBuffer responseBuffer = pendingRequests.get(seqId);
		cancelRequest();
		
		// A missing or empty body is reported as -3, the same code as a packet that fails isValid.
		if (responseBuffer.getData() == null || responseBuffer.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		
        response = new ResponsePacket2(responseBuffer.getData());
        
        if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
		} else {
			// The value from getSessionId is used as the server's result code: 0 leads to
			// handleAddResult, 2 also clears SessionState inline, and any other value goes to the
			// callback with null data.
			int ndErrCode = response.getSessionId();
			
			switch(ndErrCode) {
				case 0:
					FileLogger.debug(tag, "success request data!", context);
					handleAddResult(ndErrCode);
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
	
	private void handleAddResult(int errorCode) {
		List<String> uinListRet = new ArrayList<String>();
		String temp = response.getStringField("UinList");
		// The list stays empty unless the server returns a non-empty UinList and the uins sent
		// were not blank; for example "7,9" yields ["7","9"] and one postLoad per uin.
		if (temp != null && !temp.equals("") && uinList != null && !uinList.trim().equals("".trim())) {
			String[] addedUinArr = temp.split(",");
			if (addedUinArr != null) {
				uinListRet.addAll(Arrays.asList(addedUinArr));
				int len = uinListRet.size();
				for (int i = 0; i < len; i++) {
					temp = uinListRet.get(i);
					FriendBgManager.getInstance().postLoad(context, temp);
				}
			}
		}    	
    	// Reached only with code 0, so the callback gets 0 and a list that may be empty but is
    	// never null.
    	notifyResult(response, errorCode, uinListRet);
    }
	
	private void cancelRequest() {
		try {
			// An exception from removeHandler also skips the removal from pendingRequests, and is
			// only printed.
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
		// Builds the body with type byte 1 and the uin list and note as parameters, while the
		// list, remark, stranger and user-info requests pass 0.
		byte[] b = new RequestPacketBuilder((byte) 1, serviceCode, context).buildParamPacket(
        		buildParams());
		return b;
	}
	
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();
		params.putNonNull("UinList", uinList);
		params.putNonNull("Note", note);
		return params;
	}
	
}
