/*
 * Sets a note on one or more friends and, on success, pushes the note to FriendBgManager for each
 * uin. requestFriendNoteSet joins the uins into one comma-separated field, and registerListeners
 * sets up a NetHandler filtered on requestId. sendRequest posts the packet with UinList and Note
 * and stores its buffer. verifyCallStack decodes the reply and, unlike the other requests here,
 * passes null as the result data on every path.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;
import java.util.List;

public class FriendNoteSetRequest extends GuardedRequest {

	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	
	private final short serviceCode 		= 311;
	private String uinList;
	private String note;
	private int requestId;
	private NetHandler requestHandler;
	private ResponsePacket2 response;
	
	/**
	 * Returns the request id, or -1 after the callback has received -1 on a thread without a
	 * Looper; a null or empty list keeps any earlier uinList, or "" if none was set.
	 */
	public int requestFriendNoteSet(List<String> uinList, String note, Context context, NdCallbackListener callback) {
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
		// Without a Looper the callback gets -1 at once and no request is sent.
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
		
		// Read before cancelRequest, which removes this id's buffer from pendingRequests.
		ResponseBuffer responseBuffer = pendingRequests.get(seqId);
		cancelRequest();
		
		// Missing data and invalid packets both give -3, and no note update is posted.
		if (responseBuffer.getData() == null || responseBuffer.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		
        response = new ResponsePacket2(responseBuffer.getData());
        
        if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
		} else {
			int ndErrCode = response.getSessionId();
			
			// The switch logs, hands a set note to the friend list on 0 and, for code 2, clears login
			// state; every code including 0 is then reported by the single notifyResult below.
			switch(ndErrCode) {
				case 0:
					FileLogger.debug(tag, "success request data!", context);
					// Splits the stored joined string back into uins: for "101,102" postUpdate
					// runs twice, and an empty uinList gives one call with "".
					for (String uin : uinList.split(",")) {
						FriendBgManager.getInstance().postUpdate(uin, note);
					}
					break;
				case 2:
					// error 2: clear the cached login state
					FileLogger.error(tag, "this error code is " + ndErrCode, context);
					// Cleared inline here, whereas the list and user-info requests post the reset
					// to the main looper.
					SessionState.loggedIn = false;
		            SessionState.sessionId = null;
					break;
				default:
					FileLogger.error(tag, "this error code is " + ndErrCode, context);
			}	           
            notifyResult(response, ndErrCode, null);
		}
	}
	
	private void cancelRequest() {
		try {
			// An exception from removeHandler skips removal of the pendingRequests entry and is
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
		// Type byte 1, as in the batch-add request; the parameter map holds the joined uins and
		// the note.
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
