/*
 * Sends an account type and name to the server for a third-party account login and reports only
 * the result code to the callback, with a null result. requestLinkId stores the inputs,
 * setupDispatcher wires a NetHandler on a Looper thread, and sendRequest posts a type 2 parameter
 * packet and keeps the reply buffer under the returned id. On a matching state event
 * verifyCallStack checks the reply, and each of its paths ends in one notifyResult call with the
 * code it found; code 2 also clears the login state in SessionState.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class ThirdAccountLoginRequest extends GuardedRequest<Object> {
    private HashMap<Integer, ResponseBuffer> pendingRequests;
    private ResponsePacket2 response;
    
    private int requestId;
    private short protocolId;
    private NetHandler dispatcher;
    /**
     * The three account fields are read by buildParams, so they must be set before sendRequest
     * builds the body.
     */
    private String accountType;
    private String accountName;
    private String accountPass;

    public ThirdAccountLoginRequest() {
        protocolId = 0x0025;
        pendingRequests = new HashMap<Integer, ResponseBuffer>();
    }

    /**
     * Returns the request id, or -1 when the calling thread has no Looper, after setupDispatcher
     * has already reported -1.
     */
    public int requestLinkId(String account_type, String account_name, Context ctx, NdCallbackListener<Object> callback) {
        accountType = account_type;
        accountName = account_name;
        // Cleared on every call, so requests sent through this method carry no AccountPass
        // parameter.
        accountPass = null;
    	context = ctx;
        this.callback = callback;
        setupDispatcher();
        if (dispatcher == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", ctx);
        
        return sendRequest();
    }
    
    private void setupDispatcher() {
        // Without a Looper no NetHandler is created and the request is abandoned.
        if (Looper.myLooper() != null) {
            dispatcher = new NetHandler();
        }
        
        if (dispatcher == null) {
            notifyResult(response, -1, null);
            return;
        }
        
        dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
            public void onState(final int requestId, final int state) {
                // Only events for the request in flight are handled; other ids are ignored.
                if (requestId == ThirdAccountLoginRequest.this.requestId)
                    verifyCallStack(requestId);
            }
        });
        
        dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
            public void onStart(final int requestId, final int state) {
                // Start state 0 is ignored; any other start state for the current id becomes
                // callback code -2.
                if (state == 0) return;
                
                if (requestId == ThirdAccountLoginRequest.this.requestId) notifyResult(response, -2, null);
            }
        });
        
        dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {
            public void onError(final int requestId, final int error, final Exception ex) {
                // Non-zero errors for the current id become code -2 with no result.
                if (requestId == ThirdAccountLoginRequest.this.requestId && error != 0) notifyResult(response,
                    -2, null);
            }
        });
        
    }
    
    private void verifyCallStack(int requestId) {
        // Fetched before cancelRequest, which removes the entry from pendingRequests.
        ResponseBuffer responseBuffer = pendingRequests.get(requestId);
        this.cancelRequest();
        
        if (responseBuffer.getData() == null || responseBuffer.getData().length == 0) {
            notifyResult(response, -3, null);
            return;
        }
        
        response = new ResponsePacket2(responseBuffer.getData());
        
        if (!response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
            notifyResult(response, -3, null);
            return;
        }
        
        // getSessionId supplies the result code that the switch and the final notify use.
        int errCode = response.getSessionId();
        
        switch (errCode) {
        case 0:
            FileLogger.debug(tag, "success request data!", context);
            break;
        
        // the session is no longer valid
        case 2: {
        	FileLogger.error(tag, "this error code is " + errCode, context);
            // Code 2 marks the client logged out and drops the session id before the shared notify
            // below.
            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            
            break;
        }
        
        default:
            FileLogger.error(tag, "this error code is " + errCode, context);
            break;
        }
        
        // Reached for every code that passed the checks above; the result is null, so the caller
        // learns only the code.
        notifyResult(response, errCode, null);
    }
    
    private void cancelRequest() {
        try {
            // Errors from the cancel are printed and swallowed; the map entry is then left in
            // place.
            HttpRequestManager.getInstance().cancel(requestId, dispatcher);
            pendingRequests.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private int sendRequest() {
        ResponseBuffer buffer = new ResponseBuffer();
        requestId = HttpRequestManager.getInstance().send(
            ServerConfigCache.getInstance().getAddress(protocolId, ServiceConfig.defaultServer), buildRequestBody(), buffer, null,
            dispatcher, context);
        pendingRequests.put(requestId, buffer);
        return requestId;
    }
    
    private byte[] buildRequestBody() {
        // Packet type 2, where the other request classes in this package build type 0.
        RequestPacketBuilder builder = new RequestPacketBuilder((byte) 2, protocolId, context);
        return builder.buildParamPacket(buildParams());
    }
    
    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("AccountType", accountType);
        hashMap.put("AccountName", accountName);
        // AccountPass is added only when set, so a null password leaves the key out entirely.
        if (accountPass != null)
        	hashMap.put("AccountPass", accountPass);
        
        return hashMap;
    }
}
