/*
 * Asks the server whether the account still needs a phone binding and whether an activity is on
 * offer. A parameterless default packet carries the request. start stores the context and
 * callback, bindListeners wires a NetHandler filtered on requestId, and sendRequest posts the
 * packet and parks its buffer in pending. On a state event verifyCallStack takes the buffer back,
 * cancels the request and validates the reply. A session code of 0 is turned into a WebViewConfig
 * by parseBindStatus; other codes are passed on without data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class BindStatusRequest extends GuardedRequest {	
	
	/**
	 * Command code used both for the URL lookup and in the packet header.
	 */
	private final short command =  0x37;
	
	/**
	 * Buffers keyed by request id, filled by sendRequest and emptied by removePending.
	 */
	private HashMap<Integer, ResponseBuffer> pending = new HashMap<Integer, ResponseBuffer>();
	private NetHandler handler;
	private int requestId;
	private ResponsePacket2 response;

	
	public int start(Context context, NdCallbackListener<WebViewConfig> callback) {
        this.context = context;
        this.callback = callback;
        bindListeners();
        if (handler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);		
		// Returns the id from HttpRequestManager; the listeners match events against the same
		// stored value.
		return sendRequest();
	}	

	
    /**
     * Without a Looper no handler exists and -1 is reported, and nothing is sent.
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
                // Only events for the id of the latest sendRequest are handled; others are
                // dropped.
                if (index == requestId) {
                    verifyCallStack(index);
                }
            }
        });
		
        handler.setOnStartListener(new NetHandler.OnStartListener() {
            @Override
            public void onStart(int index, int ret) {
                // Any non-zero start code ends the request with -2.
                if (ret != 0 && index == requestId) {
                    notifyResult(response, -2, null);
                }
            }
        });
        
        handler.setOnErrorListener(new NetHandler.OnErrorListener() {
            @Override
            public void onError(int index, int stage, Exception error) {
                // Stage 0 errors are ignored; any other stage is reported as -2.
                if (index == requestId && stage != 0) {  
                    notifyResult(response, -2,null);
                }
            }
        });
    }	
    
    private void verifyCallStack(int index) {    
        ResponseBuffer buffer = pending.get(index);
        // Cancelling and removing first means each return path below leaves pending without this
        // id.
        removePending();
        
        // An empty reply gives -3, passing whatever response held before, null on a first reply.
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
        // Only code 0 builds data, and parseBindStatus does the notifying there. Code 2 also
        // clears the shared SessionState login flag and session id.
        switch (sessionId) {
        case 0:  
            FileLogger.debug(tag, "success request data!", context);
            parseBindStatus(sessionId);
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
     * ret is always 0 here, since only the success branch calls this.
     */
    private void parseBindStatus(int ret) {
        WebViewConfig viewConfig = new WebViewConfig();
        
        String needBind = response.getStringField("NeedBind");
        String hasActivity = response.getStringField("HasActivity");
        // A blank or missing NeedBind counts as "1", so autoRefresh defaults to true. For example,
        // "0" gives false and "3" gives true.
        if (null == needBind || needBind.trim().equals("".trim())) {
            needBind ="1";
        }
        viewConfig.setAutoRefresh(Integer.parseInt(needBind) != 0 ? true : false);
        
        // A blank HasActivity counts as "0", so the view is hidden unless the server sends a
        // non-zero value.
        if (null == hasActivity || hasActivity.trim().equals("".trim())) {
            hasActivity ="0";
        }
        viewConfig.setVisible(Integer.parseInt(hasActivity) != 0 ? true : false);
        
        // ActivityInfo is copied to the title as it is, null included.
        viewConfig.setTitle(response.getStringField("ActivityInfo"));
        
        String phoneNo = response.getStringField("PhoneNo");
        // A blank PhoneNo is normalised to null before it is stored as the config's URL.
        if (null == phoneNo || phoneNo.trim().equals("".trim())) {
            phoneNo = null;
        }
        viewConfig.setUrl(phoneNo);
                
        notifyResult(response, ret, viewConfig);
    }
     
    private void removePending() {
        try {     
            // Exceptions from cancel or remove are printed and swallowed so the reply is still
            // processed.
            HttpRequestManager.getInstance().cancel(requestId, 
                                                    handler);
            pending.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int sendRequest() {
        ResponseBuffer buffer = new ResponseBuffer();       
        // The URL comes from ServerConfigCache by command and urlKey; the id returned by send
        // becomes requestId before the buffer is stored.
        requestId = HttpRequestManager.getInstance().send(
                            ServerConfigCache.getInstance().lookupString(command,
                            ServiceConfig.urlKey), buildPacket(), buffer,  
                            null, handler, context);
        pending.put(requestId, buffer);
        return requestId;
    }

    private byte[] buildPacket() {   	
    	// Byte 0 with buildDefaultPacket: the request carries no business parameters.
    	RequestPacketBuilder builder = new RequestPacketBuilder(
                                           (byte) 0,
                                           command, context);
        return builder.buildDefaultPacket();
    }	    
 

}
