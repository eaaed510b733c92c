/*
 * Fetches the list of linked third-party account types from the server and hands it to the
 * caller's callback as NdThirdAccountTypeInfo objects. request stores the context and callback,
 * setupDispatcher builds a NetHandler and wires its listeners, and sendRequest posts a packet with
 * no parameters and files the reply buffer under the returned request id. When the handler reports
 * a state event for that id, verifyCallStack drops the pending entry, checks the packet and routes
 * result code 0 to parseAccountList. The calling thread must have a Looper; otherwise the callback
 * gets -1 and nothing is sent.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountListRequest2 extends GuardedRequest<List<NdThirdAccountTypeInfo>> {
    /**
     * Reply buffers keyed by the id HttpRequestManager returns; an entry lives from sendRequest
     * until cancelRequest removes it, which verifyCallStack does first.
     */
    private HashMap<Integer, ResponseBuffer> pendingRequests;
    /**
     * Last parsed reply; the -1 and -2 paths pass it along before any reply has been parsed on
     * this instance, so there it is still null.
     */
    private ResponsePacket2 response;
    
    /**
     * Id of the request in flight; every listener ignores events whose id differs from it.
     */
    private int requestId;
    /**
     * Passed both to ServerConfigCache to pick the server address and to RequestPacketBuilder for
     * the packet.
     */
    private final short protocolId = 0x0026;
    private NetHandler dispatcher;

    public AccountListRequest2() {
        pendingRequests = new HashMap<Integer, ResponseBuffer>();
    }

    /**
     * Returns the id from sendRequest, or -1 when no dispatcher could be made, in which case
     * setupDispatcher has already reported -1 to the callback.
     */
    public int request(Context ctx, NdCallbackListener<List<NdThirdAccountTypeInfo>> callback) {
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
        // A NetHandler is only created on a thread that has a Looper; on a plain worker thread
        // dispatcher is not assigned here.
        if (Looper.myLooper() != null) {
            dispatcher = new NetHandler();
        }
        
        if (dispatcher == null) {
            notifyResult(response, -1, null);
            return;
        }
        
        dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
            // Completion path: a state event for the current id leads to reading and parsing the
            // reply.
            public void onState(final int requestId, final int state) {
                if (requestId == AccountListRequest2.this.requestId)
                    verifyCallStack(requestId);
            }
        });
        
        dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
            public void onStart(final int requestId, final int state) {
                // A start state of 0 is ignored; any other start state for the current id is
                // reported as -2 with no result.
                if (state == 0) return;
                
                if (requestId == AccountListRequest2.this.requestId) notifyResult(response, -2, null);
            }
        });
        
        dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {
            public void onError(final int requestId, final int error, final Exception ex) {
                // Any non-zero error for the current id is reported as -2; the exception itself is
                // not passed on.
                if (requestId == AccountListRequest2.this.requestId && error != 0) notifyResult(response,
                    -2, null);
            }
        });
        
    }
    
    private void verifyCallStack(int requestId) {
        // The buffer must be fetched before cancelRequest, because cancelRequest removes it from
        // pendingRequests.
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
        
        // The value from getSessionId serves as the result code: 0 leads to parsing, 2 also clears
        // the session, and any other value is passed to the callback as is.
        int errCode = response.getSessionId();
        
        switch (errCode) {
        case 0:
            FileLogger.debug(tag, "success request data!", context);
            parseAccountList(errCode);
            break;
        
        // the session is no longer valid
        case 2: {
        	FileLogger.error(tag, "this error code is " + errCode, context);
            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            notifyResult(response, errCode, null);
            break;
        }
        
        default:
            FileLogger.error(tag, "this error code is " + errCode, context);
            notifyResult(response, errCode, null);
            break;
        }
        
    }
    
    /**
     * return the account list.
     */
    private void parseAccountList(int errorCode) {
        // The callback receives null, not an empty list, when the reply has no AccountList or an
        // empty one.
        List<NdThirdAccountTypeInfo> resultList = null;
        JSONArray array = response.getArrayField("AccountList");
        
        if (array == null || array.length() <= 0)
            notifyResult(response, errorCode, resultList);
        else {
            resultList = new ArrayList<NdThirdAccountTypeInfo>();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jObject = (JSONObject) array.getJSONObject(i);
                    NdThirdAccountTypeInfo entity = new NdThirdAccountTypeInfo();
                    entity.setAccountType(jObject.getInt("AccountType"));
                    entity.setAccountName(jObject.getString("AccountName"));
                    // A missing HasAccessToken counts as 1, so the entry is validated; any other
                    // value, such as 0, marks it not validated.
                    int statusValue = jObject.optInt("HasAccessToken", 1);
                    if(1 == statusValue)
                        entity.setValidated(true);
                    else
                        entity.setValidated(false);
                    
                    resultList.add(entity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            notifyResult(response, errorCode, resultList);
        }
    }
    
    /**
     * Errors from the cancel are printed and swallowed so verifyCallStack can still read the
     * buffer it fetched.
     */
    private void cancelRequest() {
        try {
            HttpRequestManager.getInstance().cancel(requestId, dispatcher);
            pendingRequests.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private int sendRequest() {
        ResponseBuffer buffer = new ResponseBuffer();
        // verifyCallStack later reads the reply data from this buffer, so it is stored under the
        // id the send returns.
        requestId = HttpRequestManager.getInstance().send(
            ServerConfigCache.getInstance().getAddress(protocolId, ServiceConfig.defaultServer), buildRequestBody(), buffer, null,
            dispatcher, context);
        pendingRequests.put(requestId, buffer);
        return requestId;
    }
    
    private byte[] buildRequestBody() {
        // Packet type 0 with no parameters, built by buildDefaultPacket rather than a parameter
        // packet.
        RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0, protocolId, context);
        return builder.buildDefaultPacket();
    }
}
