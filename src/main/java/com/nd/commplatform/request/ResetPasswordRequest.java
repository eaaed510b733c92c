/*
 * Sets a new password for a user name and reports the server's result code and message to a String
 * callback. start stores the user name, password, context and callback. bindListeners registers
 * listeners on a NetHandler that act only for the current requestId, and sendRequest posts the
 * parameter packet and files its buffer in pending. verifyCallStack reclaims the buffer, cancels
 * the request and validates the reply. A session code of 0 hands over to parseResult, which
 * reports ResultCode and Result; other codes are reported with null data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class ResetPasswordRequest extends GuardedRequest {
  
  /**
   * Command code used to find the server URL and to tag the packet.
   */
  private final short command = 0x3e;
  
  /**
   * Buffers by request id, present only between sendRequest and removePending.
   */
  private HashMap<Integer, ResponseBuffer> pending = new HashMap<Integer, ResponseBuffer>();
  private NetHandler handler;
  private int requestId;
  private ResponsePacket2 response;

  // 业务参数
	private String userName;
	private String newPassword;	

	public int start(String userName, 
			 String newPassword, 
			 Context context, 
			 NdCallbackListener<String> callback) {
		this.userName = userName;
		this.newPassword = newPassword;	
		
		this.context = context;
		this.callback = callback;		
		bindListeners();
		if (handler == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);		
		// Returns the request id that listener events are matched against.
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
            // Events with any other index are ignored.
            if (index == requestId) {
                verifyCallStack(index);
            }
        }
    });
	
    handler.setOnStartListener(new NetHandler.OnStartListener() {
        @Override
        public void onStart(int index, int ret) {
            // A non-zero start code ends the request with -2.
            if (ret != 0 && index == requestId) {
                notifyResult(response, -2, null);
            }
        }
    });
    
    handler.setOnErrorListener(new NetHandler.OnErrorListener() {
        @Override
        public void onError(int index, int stage, Exception error) {
            // Stage 0 errors are skipped; errors at other stages report -2.
            if (index == requestId && stage != 0) {  
                notifyResult(response, -2,null);
            }
        }
    });
}

private void verifyCallStack(int index) {    
    ResponseBuffer buffer = pending.get(index);
    // The entry is removed up front so no branch below leaves this id in pending.
    removePending();
    
    // An empty reply is -3, sent with response's earlier value, null on a first reply.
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
    // Only code 0 goes on to parseResult, which does its own notifying. Code 2 clears the shared
    // SessionState login flag and session id first.
    switch (sessionId) {
    case 0:
        FileLogger.debug(tag, "success request data!", context);
        // 具体业务逻辑处理。
        parseResult(); 
        break;
    case 2:
        FileLogger.error(tag, "this error code is " + sessionId, context);
        SessionState.loggedIn = false;
        SessionState.sessionId = null;
        notifyResult(response, sessionId, null);
        break;
    default:
        FileLogger.error(tag, "this error code is " + sessionId, context);
        notifyResult(response, sessionId, null);
       
    }    
}

/**
 * A body that can't be read is -3. Blank ResultCode becomes 0 and blank Result becomes null. A
 * non-numeric code makes parseInt throw.
 */
private void parseResult() {
    if (null == response.getJsonBody()) {
        notifyResult(response, -3, null);
        return;
    }
   
    // Example: ResultCode "5" with Result "taken" is reported as code 5 with message "taken"; the
    // session code 0 is not what the callback sees.
    String resultCode = response.getStringField("ResultCode");
    if (null == resultCode || resultCode.trim().equals("".trim())) {
        resultCode ="0";
    }
    
    String resultMsg = response.getStringField("Result");
    if (null == resultMsg || resultMsg.trim().equals("".trim())) {
    	resultMsg = null;
    }
    
    notifyResult(response, Integer.parseInt(resultCode), resultMsg);
}
 
private void removePending() {
    // An exception from cancel or remove is printed and ignored so the reply is still handled.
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
    // The URL comes from command and urlKey, and requestId is set from send before the buffer goes
    // into pending.
    requestId = HttpRequestManager.getInstance().send(
                        ServerConfigCache.getInstance().lookupString(command,
                        ServiceConfig.urlKey), buildPacket(), buffer,  
                        null, handler, context);
    pending.put(requestId, buffer);
    return requestId;
}

private byte[] buildPacket() {   	
	// Byte 2 with buildParamPacket includes the map from buildParams.
	RequestPacketBuilder builder = new RequestPacketBuilder(
                                       (byte) 2,
                                       command, context);
    return builder.buildParamPacket(buildParams());
}	    

private HashMap<String, String> buildParams() {
	FileLogger.debug("TAG", "Set request parameters!", context);
    // UserName and NewPassword are the field names sent; the NonNullMap is returned as a HashMap.
    NonNullMap params = new NonNullMap();
    params.putNonNull("UserName", userName);
    params.putNonNull("NewPassword", newPassword);
    return params;
}

}
