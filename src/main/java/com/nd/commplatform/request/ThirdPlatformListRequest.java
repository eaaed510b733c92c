/*
 * Fetches the list of available third-party platforms and the HasAttention flag, reporting the
 * platforms as a list of NdThirdPartyPlatform. requestLinkId stores the context and callback,
 * setupDispatcher wires a NetHandler on a Looper thread, and sendRequest posts an empty parameter
 * packet and keeps the reply buffer under the returned id. verifyCallStack checks the reply for
 * the current id and, for code 0, parseThirdPlatforms builds the list, updates
 * SessionState.hasAttention and notifies the callback.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdThirdPartyPlatform;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPlatformListRequest extends GuardedRequest<List<NdThirdPartyPlatform>> {
    private HashMap<Integer, ResponseBuffer> pendingRequests;
    private ResponsePacket2 response;
    private int requestId;
    /**
     * Passed both to ServerConfigCache for the address and to RequestPacketBuilder for the packet.
     */
    private short protocolId;
    private NetHandler dispatcher;
    
    public ThirdPlatformListRequest() {
        protocolId = 0x0027;
        pendingRequests = new HashMap<Integer, ResponseBuffer>();
    }

    /**
     * Returns the request id, or -1 when the thread has no Looper, after the -1 callback.
     */
    public int requestLinkId(Context ctx, NdCallbackListener<List<NdThirdPartyPlatform>> callback) {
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
        if (Looper.myLooper() != null) {
            // A NetHandler can only be made on a thread with a Looper.
            dispatcher = new NetHandler();
        }
        
        if (dispatcher == null) {
            notifyResult(response, -1, null);
            return;
        }
        
        dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
            public void onState(final int requestId, final int state) {
                // Only the request in flight is parsed; events for other ids are dropped.
                if (requestId == ThirdPlatformListRequest.this.requestId)
                    verifyCallStack(requestId);
            }
        });
        
        dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
            public void onStart(final int requestId, final int state) {
                // Start state 0 is ignored; other start states for the current id report -2.
                if (state == 0) return;
                
                if (requestId == ThirdPlatformListRequest.this.requestId) notifyResult(response, -2, null);
            }
        });
        
        dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {
            public void onError(final int requestId, final int error, final Exception ex) {
                // Non-zero errors for the current id report -2 with no result.
                if (requestId == ThirdPlatformListRequest.this.requestId && error != 0) notifyResult(response,
                    -2, null);
            }
        });
    }
    
    private void verifyCallStack(int requestId) {
        // Fetched before cancelRequest, which removes the entry.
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
        
        // getSessionId supplies the result code; 0 leads to parseThirdPlatforms, other codes are
        // reported directly.
        int errCode = response.getSessionId();
        
        switch (errCode) {
        case 0:
            FileLogger.debug(tag, "success request data!", context);
            parseThirdPlatforms(errCode);
            break;
        
        // the session is no longer valid
        case 2: {
            FileLogger.error(tag, "this error code is " + errCode, context);
            // Code 2 clears the login flag and session id before reporting.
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
     * parse the third platform list and save.
     */
    private void parseThirdPlatforms(int errCode) {
        JSONArray array = response.getArrayField("ThirdPlatformList");
        // The list starts empty, so a missing ThirdPlatformList yields an empty list rather than
        // null.
        Vector<NdThirdPartyPlatform> values = new Vector<NdThirdPartyPlatform>();
        // One try covers the whole loop, so the first element lacking PlatformType, PlatformName
        // or CheckSum ends parsing; e.g. with three elements where the second lacks CheckSum, only
        // the first is returned.
        try {
            if (array != null) {
                for (int i = 0, count = array.length(); i < count; i++) {
                    JSONObject thirdPlatform = (JSONObject) array.getJSONObject(i);
                    String type = thirdPlatform.getString("PlatformType");
                    String name = thirdPlatform.getString("PlatformName");
                    String sum = thirdPlatform.getString("CheckSum");
                    // ClientLogin defaults to 1 when absent.
                    int clientLogin = thirdPlatform.optInt("ClientLogin", 1);
                    NdThirdPartyPlatform value = new NdThirdPartyPlatform(type, name, sum, clientLogin);
                    values.add(value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String tem = response.getStringField("HasAttention");
        // A missing or blank HasAttention counts as 0; any other number, such as 2, sets
        // hasAttention to true.
        if (tem == null || tem.trim().equals("".trim())) {
            tem = "0";
        }
        SessionState.hasAttention = Integer.parseInt(tem) == 0 ? false : true;

        // Reported even after a parse failure, with the entries read before it.
        notifyResult(response, errCode, values);
    }
    
    private void cancelRequest() {
        try {
            // Errors from the cancel are printed and swallowed.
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
        // Stored under the returned id so verifyCallStack can find the reply data.
        pendingRequests.put(requestId, buffer);
        return requestId;
    }
    
    private byte[] buildRequestBody() {
        // Packet type 0 carrying the empty parameter map from buildParams.
        RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0, protocolId, context);
        return builder.buildParamPacket(buildParams());
    }
    
    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        return new HashMap<String, String>();
    }
}
