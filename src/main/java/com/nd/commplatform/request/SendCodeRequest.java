/*
 * Sends a phone number to the server to request a verification code and reports only the session
 * code. start stores the number, context and callback. bindListeners attaches listeners to a
 * NetHandler that act only on the current requestId, and sendRequest posts the packet and records
 * its buffer in pending. On a state event verifyCallStack recovers the buffer, cancels the request
 * and checks the reply. It then forwards the session code with no data, or -3 for an empty or
 * invalid reply.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class SendCodeRequest extends GuardedRequest {	
	
	/**
	 * Command code selecting the server URL and tagging the packet.
	 */
	private final short command =  0x38;
	
	/**
	 * Buffers keyed by request id from sendRequest until removePending.
	 */
	private HashMap<Integer, ResponseBuffer> pending = new HashMap<Integer, ResponseBuffer>();
	private NetHandler handler;
	private int requestId;
	private ResponsePacket2 response;
	
	//  业务参数
	private String phoneNo;	
	
	public int start(String phoneNo,
					 Context context, 
			         NdCallbackListener callback) {
		this.phoneNo = phoneNo;		
		this.context = context;
        this.callback = callback;
        bindListeners();
        if (handler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);		
		// The id returned here is what later events must carry.
		return sendRequest();
	}

	/**
	 * Without a Looper, -1 is reported and nothing is sent.
	 */
	private void bindListeners() {
		if (Looper.myLooper() != null) {
			handler = new NetHandler();		
		}	
		if (handler == null) {
			notifyResult(response, -1, null);
			return;
		}
		
		handler.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int index, int status) {
				// Events for other indexes are dropped.
				if (index == requestId) {
					verifyCallStack(index);
				}
			}
		});
		
		handler.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int index, int ret) {
				// A non-zero start result is reported as -2.
				if (ret != 0 && index == requestId) {
					notifyResult(response, -2,null);
				}
			}
		});
		
		handler.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int index, int stage, Exception error) {
				// Stage 0 errors are ignored; any other stage gives -2.
				if (index == requestId && stage != 0) {  
					notifyResult(response, -2,null);
				}
			}
		});
	}	
	
	private void verifyCallStack(int index) {    
		ResponseBuffer buffer = pending.get(index);
		// The entry is removed before checking, so no outcome leaves the id in pending.
		removePending();
		
		// An empty reply is -3 with response still holding its earlier value, null the first time.
		if (null == buffer.getData() || 0 == buffer.getData().length) {
			notifyResult(response, -3, null);
			return;
		}
		response = new ResponsePacket2(buffer.getData());
		
		// 校验数据
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}        
		
		final int sessionId = response.getSessionId();
		// Code 2 also clears the shared SessionState login flag and session id; every code then
		// goes to notifyResult with no data.
		switch (sessionId) {
		case 0:  
			FileLogger.debug(tag, "success request data!", context);			
			break;
		case 2:
			FileLogger.error(tag, "this error code is " + sessionId, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			break;
		default:
			FileLogger.error(tag, "this error code is " + sessionId, context);
		}
		notifyResult(response, sessionId, null);
	}
	 
	private void removePending() {
		// Cancel and remove failures are printed only, so notification still follows.
		try {     
			HttpRequestManager.getInstance().cancel(requestId, 
													handler);
			pending.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int sendRequest() {
		ResponseBuffer buffer = new ResponseBuffer();       
		// The URL is resolved by command and urlKey; requestId is taken from send before the
		// buffer is stored.
		requestId = HttpRequestManager.getInstance().send(
							ServerConfigCache.getInstance().lookupString(command,
							ServiceConfig.urlKey), buildPacket(), buffer,  
							null, handler, context);
		pending.put(requestId, buffer);
		return requestId;
	}
	
	private byte[] buildPacket() {   	
		// Byte 2 with buildParamPacket carries the parameter map.
		RequestPacketBuilder builder = new RequestPacketBuilder(
											   (byte) 2,
											   command, context);
		return builder.buildParamPacket(buildParams());
	}	
	
	
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		// PhoneNo is the single field sent; the NonNullMap is returned as a HashMap.
		NonNullMap params = new NonNullMap();
		params.putNonNull("PhoneNo", phoneNo);		
		return params;
	}	


}
