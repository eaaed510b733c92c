/*
 * Sends a parameterless lottery request and reports the prize and result message as a KeyValue.
 * start keeps the context and callback, and bindListeners binds a NetHandler whose listeners react
 * only to the stored requestId. sendRequest posts a default packet and keeps its buffer in
 * pending. On a state event verifyCallStack retrieves and drops that buffer, checks that the reply
 * is non-empty and valid, and branches on the session code. Only code 0 reaches parseResult, which
 * reports the server's ResultCode rather than the session code.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class LotteryRequest extends GuardedRequest {	
	
	/**
	 * Command code that picks the server URL and tags the packet.
	 */
	private final short command =  0x3f;
	
	/**
	 * Buffers keyed by request id; sendRequest adds the entry and removePending removes it.
	 */
	private HashMap<Integer, ResponseBuffer> pending = new HashMap<Integer, ResponseBuffer>();
	private NetHandler handler;
	private int requestId;
	private ResponsePacket2 response;

	
	public int start(Context context, NdCallbackListener<KeyValue> callback) {
        this.context = context;
        this.callback = callback;
        bindListeners();
        if (handler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);		
		// The returned id is what the listeners compare incoming events against.
		return sendRequest();
	}	

	

	
    /**
     * Needs a Looper thread; otherwise -1 is reported and nothing is sent.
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
                // Events for any index other than the current requestId are ignored.
                if (index == requestId) {
                    verifyCallStack(index);
                }
            }
        });
		

        handler.setOnStartListener(new NetHandler.OnStartListener() {
            @Override
            public void onStart(int index, int ret) {
                // A non-zero start result ends the request with -2.
                if (ret != 0 && index == requestId) {
                    notifyResult(response, -2, null);
                }
            }
        });
        
        handler.setOnErrorListener(new NetHandler.OnErrorListener() {
            @Override
            public void onError(int index, int stage, Exception error) {
                // Errors at stage 0 pass silently; errors at other stages give -2.
                if (index == requestId && stage != 0) {  
                    notifyResult(response, -2,null);
                }
            }
        });
    }	
    
    private void verifyCallStack(int index) {    
        ResponseBuffer buffer = pending.get(index);
        // Dropping the entry before the checks keeps pending from holding this id after any branch
        // below.
        removePending();
        
        // An empty reply is -3 together with the previous response value, null when none was
        // parsed yet.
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
        // Code 2 clears the shared SessionState login flag and session id before notifying; codes
        // other than 0 carry no KeyValue.
        switch (sessionId) {
        case 0:    
            FileLogger.debug(tag, "success request data!", context);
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
     * The callback code comes from ResultCode, not the session code. A blank or missing ResultCode
     * becomes 0, so a reply with only Prize and Result fields is reported as 0.
     */
    private void parseResult() {
        KeyValue kv = new KeyValue();
        
        String result_code = response.getStringField("ResultCode");          
        if (null == result_code || result_code.trim().equals("".trim())) {
        	result_code ="0";
        }      
        String msg = response.getStringField("Result");
        // Prize becomes the key and Result the value, both possibly null.
        kv.setKey(response.getStringField("Prize"));
        kv.setValue(msg);

        notifyResult(response, Integer.parseInt(result_code), kv);        
    }    
     
    private void removePending() {
        // A failure in cancel or remove is printed only, so verifyCallStack still completes.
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
        // The URL is looked up by command and urlKey, and the id from send is assigned to
        // requestId before pending is updated.
        requestId = HttpRequestManager.getInstance().send(
                            ServerConfigCache.getInstance().lookupString(command,
                            ServiceConfig.urlKey), buildPacket(), buffer,  
                            null, handler, context);
        pending.put(requestId, buffer);
        return requestId;
    }

    private byte[] buildPacket() {   	
    	// Byte 0 with buildDefaultPacket sends no parameter map.
    	RequestPacketBuilder builder = new RequestPacketBuilder(
                                           (byte) 0,
                                           command, context);
        return builder.buildDefaultPacket();
    }	
    

}
