/*
 * Sends an add-friend request carrying a friend id and a note, then reports the outcome through
 * the inherited callback. request() first builds a NetHandler with three listeners, and
 * sendRequest() then posts the body and keeps the response buffer in pendingRequests under the
 * returned request id. When the handler reports a state for that id, verifyCallStack() unregisters
 * it and decodes the buffer. It then either parses RequestResult into an NdRequestAddFriendResult
 * or forwards an error code.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdRequestAddFriendResult;

import java.util.HashMap;

public class AddFriendRequest extends GuardedRequest {
	private final short commandId = 305;
	
	/**
	 * Maps each request id returned by send to the buffer handed to it, so the state listener can
	 * find the reply bytes for that id.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private ResponsePacket2 response;
	private NetHandler handler;

	private int requestId;
	private String note;
	private String friendUin;

	/**
	 * Returns -1 when the calling thread has no Looper, otherwise the id from sendRequest();
	 * friendUin and note are stored first because buildParams() reads them when the body is built.
	 */
	public int request(String id, String note, Context context, NdCallbackListener listener) {
		this.friendUin = id;
		this.note = note;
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
				// Events for other request ids are ignored, so only the reply to the latest
				// sendRequest() is processed.
				if(id == requestId){
					verifyCallStack(id);
				}
			}
		});
		
		handler.setOnStartListener(new NetHandler.OnStartListener() {
			
			@Override
			public void onStart(int id, int state) {
				// A non-zero start state for this request is reported as -2 with no result object.
				if(state != 0 && id == requestId){
					notifyResult(response, -2, null);
				}				
			}
		});

		handler.setOnErrorListener(new NetHandler.OnErrorListener() {
			
			@Override
			public void onError(int id, int state, Exception exception) {
				if(id == requestId && state != 0){
					notifyResult(response, -2, null);
				}
			}
		});
	}
	
	private void verifyCallStack(int id) {
		ResponseBuffer buffer = pendingRequests.get(id);
		// Unregistering before the checks releases the handler and the buffer entry on every
		// outcome, including the -3 paths below.
		removePending();
		if (buffer.getData() == null || buffer.getData().length == 0) {
			// The response field has not been updated yet, so this call gets whatever it held
			// before, null on a first request.
			notifyResult(response, -3, null);
			return;
		}

		this.response = new ResponsePacket2(buffer.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}
		
		// The value read by getSessionId() serves as the result code: 0 parses the body, 2 clears
		// the stored login state before reporting, and any other value reaches the callback
		// unchanged.
		int resultCode = response.getSessionId();
		switch (resultCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			parseResult(resultCode);
			break;
		case 2:
			FileLogger.error(tag, "this error code is " + resultCode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			notifyResult(response, resultCode, null);
			break;
		default:
			FileLogger.error(tag, "this error code is " + resultCode, context);
			notifyResult(response, resultCode, null);
			break;
		}
	}
	
	private void parseResult(int resultCode) {
		String strResult = response.getStringField("RequestResult");
		// A blank RequestResult is treated as invalid data and reported to the callback as -3.
		if (strResult == null || strResult.trim().
				equals("".trim())) {
			notifyResult(response, -3, null);
			return; 
		}
		int result = Integer.valueOf(strResult);
		// Only a RequestResult of 1 triggers FriendBgManager.postLoad for this friend; any numeric
		// result is still wrapped and reported with code 0.
		if (result == 1) {
			FriendBgManager.getInstance().postLoad(context, friendUin);
		}
		NdRequestAddFriendResult requestAddFriendResult = new NdRequestAddFriendResult();
		requestAddFriendResult.setUin(friendUin);
		requestAddFriendResult.setResultCode(result);
		notifyResult(response, resultCode, requestAddFriendResult);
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
		// The URL comes from ServerConfigCache keyed by commandId, with ServiceConfig.defaultUrl
		// passed as the default; the handler given here is the one whose listeners were just
		// registered.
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
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("FriendUin", friendUin);
		params.put("Note", note);
		return params;
	}
	
}
