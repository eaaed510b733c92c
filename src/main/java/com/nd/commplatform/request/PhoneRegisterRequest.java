/*
 * Registers an account with a phone number, a verification code and a user name. One parameterised
 * packet is sent, and the server's session code is reported back through the inherited callback.
 * start stores the three values plus context and callback, and bindListeners prepares a NetHandler
 * whose listeners accept only the current requestId. sendRequest posts the packet and records its
 * buffer in pending. verifyCallStack later claims the buffer, cancels the request and validates
 * the reply before notifying. No data object is ever passed on; -1, -2 and -3 stand for no Looper,
 * a failed start or stage error, and an empty or invalid reply.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class PhoneRegisterRequest extends GuardedRequest {	
	
	/**
	 * Command code used for the server URL lookup and in the packet.
	 */
	private final short command =  0x3d;
	
	/**
	 * Buffers keyed by request id between sendRequest and removePending.
	 */
	private HashMap<Integer, ResponseBuffer> pending = new HashMap<Integer, ResponseBuffer>();
	private NetHandler handler;
	private int requestId;
	private ResponsePacket2 response;
	
	//  业务参数
	private String verifyCode;
	private String userName;
	private String phoneNo;
	
	/**
	 * The callback is a raw NdCallbackListener, since no data object is ever delivered.
	 */
	public int start(String userName,
					 String verifyCode,
					 String phoneNo,
					 Context context, 
			         NdCallbackListener callback) {
		this.userName = userName;
		this.verifyCode = verifyCode;
		this.phoneNo= phoneNo;
		
		this.context = context;
        this.callback = callback;
        bindListeners();
        if (handler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);		
		// Returns the request id that later events must carry to be handled.
		return sendRequest();
	}

	
    /**
     * Creates a handler only when the thread has a Looper. Without one the callback gets -1 and
     * start sends nothing.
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
                // Other indexes are ignored; only the id from the latest sendRequest is processed.
                if (index == requestId) {
                    verifyCallStack(index);
                }
            }
        });
		
        handler.setOnStartListener(new NetHandler.OnStartListener() {
            @Override
            public void onStart(int index, int ret) {
                // Any non-zero start result is reported as -2 with no data.
                if (ret != 0 && index == requestId) {
                    notifyResult(response, -2, null);
                }
            }
        });
        
        handler.setOnErrorListener(new NetHandler.OnErrorListener() {
            @Override
            public void onError(int index, int stage, Exception error) {
                // Stage 0 errors are not reported; every other stage is reported as -2.
                if (index == requestId && stage != 0) {  
                    notifyResult(response, -2,null);
                }
            }
        });
    }	
    
    private void verifyCallStack(int index) {    
        ResponseBuffer buffer = pending.get(index);
        // Removing the entry first means no branch below leaves this id in pending.
        removePending();
        
        // An empty reply gives -3 with response still at its old value, null on the first reply.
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
        // Code 2 also resets the shared SessionState login flag and session id. Every code then
        // reaches the single notifyResult below unchanged, 0 included.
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
        // An exception in cancel or remove is printed and swallowed so the notification still
        // happens.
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
        // The server URL is resolved from command and urlKey; requestId is set from send's return
        // before the buffer is stored.
        requestId = HttpRequestManager.getInstance().send(
                            ServerConfigCache.getInstance().lookupString(command,
                            ServiceConfig.urlKey), buildPacket(), buffer,  
                            null, handler, context);
        pending.put(requestId, buffer);
        return requestId;
    }

    private byte[] buildPacket() {   	
    	// Byte 2 pairs with buildParamPacket to carry the parameter map.
    	RequestPacketBuilder builder = new RequestPacketBuilder(
                                           (byte) 2,
                                           command, context);
        return builder.buildParamPacket(buildParams());
    }	
    

    private HashMap<String, String> buildParams() {
    	FileLogger.debug("TAG", "Set request parameters!", context);
        // PhoneNo, VerifyCode and UserName are the field names the server receives; the NonNullMap
        // is returned as a HashMap.
        NonNullMap params = new NonNullMap();
        params.putNonNull("PhoneNo", phoneNo);
        params.putNonNull("VerifyCode", verifyCode);
        params.putNonNull("UserName", userName);
        return params;
    }    

}
