/*
 * Fetches login configuration for one third-party platform type and reports it as an
 * NdThirdPlatformConfig holding login, backup and callback URLs. requestLinkId stores the platform
 * type and callback, setupDispatcher wires a NetHandler on a Looper thread, and sendRequest posts
 * a packet carrying the type and an OAuth version. On a state event for the current id,
 * verifyCallStack checks the reply and, for code 0, parseConfig builds the result and notifies the
 * callback itself.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdThirdPlatformConfig;

import java.util.HashMap;

import org.json.JSONObject;

public class ThirdPlatformConfigRequest extends GuardedRequest<NdThirdPlatformConfig> {
    private HashMap<Integer, ResponseBuffer> pendingRequests;
    private ResponsePacket2 response;
    private int requestId;
    private short protocolId;
    
    private NetHandler dispatcher;
    /**
     * Read by buildParams when the body is built, so it must be set before sendRequest.
     */
    private String thirdPlatformType;

    public ThirdPlatformConfigRequest() {
        protocolId = 0x0020;
        pendingRequests = new HashMap<Integer, ResponseBuffer>();
    }

    /**
     * Returns the request id, or -1 when the thread has no Looper, after the -1 callback.
     */
    public int requestLinkId(String platform_type, Context ctx, NdCallbackListener<NdThirdPlatformConfig> callback) {
        thirdPlatformType = platform_type;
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
        // A NetHandler can only be made on a thread with a Looper.
        if (Looper.myLooper() != null) {
            dispatcher = new NetHandler();
        }
        
        if (dispatcher == null) {
            notifyResult(response, -1, null);
            return;
        }
        
        dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
            public void onState(final int requestId, final int state) {
                // Only the request in flight is parsed; events for other ids are dropped.
                if (requestId == ThirdPlatformConfigRequest.this.requestId)
                    verifyCallStack(requestId);
            }
        });
        
        dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
            public void onStart(final int requestId, final int state) {
                // Start state 0 is ignored; other start states for the current id report -2.
                if (state == 0) return;
                
                if (requestId == ThirdPlatformConfigRequest.this.requestId) notifyResult(response, -2, null);
            }
        });
        
        dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {
            public void onError(final int requestId, final int error, final Exception ex) {
                // Non-zero errors for the current id report -2 with no result.
                if (requestId == ThirdPlatformConfigRequest.this.requestId && error != 0) notifyResult(response,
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
        
        // getSessionId supplies the result code; 0 leads to parseConfig, which notifies on its
        // own, while other codes are reported directly.
        int errCode = response.getSessionId();
        
        switch (errCode) {
        case 0:
            FileLogger.debug(tag, "success request data!", context);
            errCode = parseConfig();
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
        RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0, protocolId, context);
        return builder.buildParamPacket(buildParams());
    }
    
    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        NonNullMap<String, String> params = new NonNullMap<String, String>();
        params.putNonNull("ThirdplatformType", thirdPlatformType);
        // OAuthVersion is fixed at "2" for every request.
        params.putNonNull("OAuthVersion", "2");
        return params;
    }
    
    private int parseConfig() {
        JSONObject body = response.getJsonBody();
        // A missing loginUrl or BackupUrl becomes an empty string, while a missing CallBackUrl
        // falls back to a fixed default.
        String url = body.optString("loginUrl", "");
        String backupUrl = body.optString("BackupUrl", "");
        String callBackUrl = body.optString("CallBackUrl", "http://callback.example");

        // Reports code 0, since parseConfig is reached only for result code 0.
        notifyResult(response, 0, new NdThirdPlatformConfig(url, backupUrl, callBackUrl));
        return 0;
    }
}
