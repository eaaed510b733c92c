/*
 * Asks the server for an app's promotion text and hands it to a callback. requestPromotion records
 * the app id, context and callback, attaches listeners to a NetHandler, and sends a packet
 * carrying AppId through HttpRequestManager. The response buffer is kept under the returned
 * request id. When this request's state callback fires, the buffer is parsed into a
 * ResponsePacket2 and its status code picks the result. Code 0 delivers the Promotion field, 2
 * also clears the stored login state, and other codes or empty or invalid data are reported as
 * errors.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class PromotionRequest extends GuardedRequest {
	
	
    /**
     * Id returned by the last send. All three listeners ignore callbacks with a different id, so
     * events for other requests do not reach this instance.
     */
    private int requestId;
	private NetHandler taskListener;
	private int appId;
	private final short PROTOCOL_ID = 602;
	private ResponsePacket2 response;
	/**
	 * Maps a request id to the buffer its response is written into; the entry is removed once the
	 * response is processed.
	 */
	private HashMap<Integer, ResponseBuffer> pendingResponses = new HashMap<Integer, ResponseBuffer>();

	public int requestPromotion(final int appId, 
	        final Context context,
	        final NdCallbackListener<String> callback) {
	    this.context = context;
	    this.callback = callback;
	    this.appId = appId;
	    this.registerListeners();
	    // A null handler means the thread had no Looper. The -1 callback has already run in
	    // registerListeners, so only -1 is returned and nothing is sent.
	    if (null == taskListener) {
	        return -1;
	    }
	    FileLogger.debug(this.tag, "begin request data!", context);
	    return this.sendRequest();
	}
	
    private void registerListeners() {
        // A NetHandler is only created when the calling thread has a Looper; otherwise the
        // callback receives -1.
        if (null != Looper.myLooper()) {
        	this.taskListener = new NetHandler();
        } 
        
        if (null == taskListener) {
        	this.notifyResult(response, -1, null);
            return;
        }
        
        this.taskListener.setListener(new NetHandler.OnStateListener(){
            @Override
            public void onState(final int id, final int state) {
                if (id == requestId) {
                    verifyCallStack(id);
                }
            }

        });
        
        this.taskListener.setListener(new NetHandler.OnStartListener(){
            @Override
            public void onStart(final int id, final int totalLength) {
                // A start event with a non-zero total length for this request is reported as error
                // -2.
                if (totalLength != 0&&id==requestId) {
                	notifyResult(response, -2, null);
                }
            }
        });
        
        this.taskListener.setListener(new NetHandler.OnErrorListener() {
            @Override
            public void onError(int id, final int errorCode, final Exception e) {
                if(id==requestId){
                	if(errorCode !=0){
                		notifyResult(response, -2, null);
                	}
                }
            }
        });
    }
	
	private void verifyCallStack(final int id) {
	    // The buffer must be read before removeRequest, which deletes its map entry.
	    ResponseBuffer responseBuffer = pendingResponses.get(id);
        removeRequest();
        if (responseBuffer.getData() == null 
            || responseBuffer.getData().length == 0) {
        	this.notifyResult(response, -3, null);
            return;
        }

        response = new ResponsePacket2(responseBuffer.getData());
        if (!response.isValid()) {
            FileLogger.error(this.tag, "Invalid data!", context);
            this.notifyResult(response, -3, null);
            return;
        }

        // The status code is read through getSessionId. Code 0 is success, and code 2 clears
        // SessionState's login flag and session id before reporting.
        final int errCode = response.getSessionId();
        switch (errCode) {
        case 0:
            FileLogger.debug(this.tag, "success request data!", context);
            this.deliverPromotion(errCode);
            break;
        case 2:
            FileLogger.error(this.tag, "this error code is " + errCode, context);
            SessionState.loggedIn=false;
            SessionState.sessionId=null;
            this.notifyResult(response, errCode, null);
            break;
        default:
            FileLogger.error(this.tag, "this error code is " + errCode, context);
            this.notifyResult(response, errCode, null);   
            break;
        }
	}

    private void deliverPromotion(final int errCode) {
        String promotion = response.getStringField("Promotion");
        // A missing Promotion field is delivered as an empty string, so a successful callback
        // never carries null.
        if(promotion == null) {
        	promotion = "";
        }
        
        this.notifyResult(response, errCode, promotion);
    }
    
    private void removeRequest() {
        // Any exception here is printed and ignored, so response handling still continues.
        try {
            HttpRequestManager.getInstance().bindListener(
            	this.requestId,
            	this.taskListener
            );
            this.pendingResponses.remove(this.requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private int sendRequest() {
        ResponseBuffer responseBuffer = new ResponseBuffer();
        HttpRequestManager netManager = HttpRequestManager.getInstance();
        
        requestId = netManager.send(
        	ServerConfigCache.getInstance().lookupString(
        		PROTOCOL_ID, 
        		ServiceConfig.promotionKey), 
        	this.buildRequestBody(), 
        	responseBuffer, 
        	null, 
        	this.taskListener, 
        	this.context
        );
        pendingResponses.put(requestId, responseBuffer);
        return requestId;
    }

    /**
     * The packet header uses type byte 0 and protocol 602, the same id sendRequest uses to look up
     * the endpoint.
     */
    private byte[] buildRequestBody() {
    	RequestPacketBuilder builder = new RequestPacketBuilder (
                (byte) 0,
                PROTOCOL_ID,
                context
            );
        return builder.buildParamPacket(this.buildParameters());
    }
    
    private HashMap<String, String> buildParameters (){
        FileLogger.debug("TAG", "Set request parameters!", context);
        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("AppId", String.valueOf(appId));
        return parameters;
    }
}
