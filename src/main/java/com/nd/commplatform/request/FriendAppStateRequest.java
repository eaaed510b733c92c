/*
 * Sends a friend's uin to the server and reports the outcome to a callback with no result object.
 * start stores the uin, sets up NetHandler listeners, sends the packet and records its id in
 * requestId, which the listeners use to ignore other requests. On the state event, verifyCallStack
 * checks the reply. A valid reply with code 0 calls FriendBgManager.postRemove for the uin, and
 * code 2 clears the shared session. Each path ends in one notifyResult call with a null result.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class FriendAppStateRequest extends GuardedRequest {
    private NetHandler requestHandler;
    /**
     * Command code used in the packet header and for the endpoint lookup.
     */
    private final short command = 307;
    private String friendUin;
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    private int requestId;
    private ResponsePacket2 response;
    
    /**
     * Returns the id of the sent request, or -1 if the thread has no Looper, after -1 has already
     * reached the callback.
     */
    public int start(final String friendUin, final Context context,
            final NdCallbackListener callback) {
        this.friendUin = friendUin;
        this.context = context;
        this.callback = callback;
        registerListeners();
        if (requestHandler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);
        return sendRequest();
    }
    
    /**
     * The NetHandler is created only on a Looper thread; otherwise -1 is reported at once with a
     * null result.
     */
    private void registerListeners() {
        if (Looper.myLooper() != null) {
            requestHandler = new NetHandler();
        }
        if (requestHandler == null) {
            notifyResult(response, -1, null);
            return;
        }
        requestHandler
                .setOnStateListener(new NetHandler.OnStateListener() {
                    
                    @Override
                    public void onState(int requestId, int state) {
                        // A state event for the current id is treated as the reply having arrived,
                        // whatever the state value.
                        if (requestId == FriendAppStateRequest.this.requestId) {
                            verifyCallStack(requestId);
                        }
                    }
                });
        requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
            
            @Override
            public void onStart(int requestId, int state) {
                // State 0 is ignored; any other state for the current id is reported as -2.
                if (state == 0) {
                    return;
                }
                
                if (requestId == FriendAppStateRequest.this.requestId) {
                    // 返回结果：网络异常
                    notifyResult(response, -2, null);
                }
            }
        });
        requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
            
            @Override
            public void onError(int requestId, int state, Exception e) {
                // 不是异常状态
                if (state == 0) {
                    return;
                }
                
                if (requestId == FriendAppStateRequest.this.requestId) {
                    // 返回结果：网络异常
                    notifyResult(response, -2, null);
                }
            }
        });
    }
    
    /**
     * Empty or invalid replies give -3. Otherwise the packet's code is passed on unchanged after
     * the per-code step in the switch, which runs before the single report below.
     */
    private void verifyCallStack(int requestId) {
        ResponseBuffer buffer = pendingRequests.get(requestId);
        // The buffer is read first because this call removes it from the map.
        removeRequest();
        byte[] data = buffer.getData();
        if ((data == null) || (data.length == 0)) {
            // 无返回数据
            notifyResult(response, -3, null);
            return;
        }
        this.response = new ResponsePacket2(buffer.getData());
        if (!response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
            // 返回数据的格式错误
            notifyResult(response, -3, null);
            return;
        }
        int resultCode = response.getSessionId();
        switch (resultCode) {
        case 0:
            FileLogger.debug(tag, "success request data!", context);
            // Only code 0 triggers postRemove for the friend's uin.
            saveFriendUin();
            break;
        case 2:
            FileLogger.error(tag, "this error code is " + resultCode, context);
            // Code 2 clears the shared login flag and session id.
            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            break;
        default:
            FileLogger.error(tag, "this error code is " + resultCode, context);
            break;
        }
        notifyResult(response, resultCode, null);
    }
    
    private void saveFriendUin() {
        FriendBgManager.getInstance().postRemove(friendUin);
    }
    
    /**
     * Cancels the request and forgets its buffer; exceptions are printed and swallowed.
     */
    private void removeRequest() {
        try {
            HttpRequestManager.getInstance().cancel(requestId, requestHandler);
            pendingRequests.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends to the endpoint for the command and service name, storing the buffer under the
     * returned id, which becomes requestId.
     */
    private int sendRequest() {
        ResponseBuffer buffer = new ResponseBuffer();
        requestId = HttpRequestManager.getInstance().send(ServerConfigCache
                .getInstance().lookupString(command, ServiceConfig.serviceName),
                buildRequestBody(), buffer, null, requestHandler, context);
        pendingRequests.put(requestId, buffer);
        return requestId;
    }
    
    private byte[] buildRequestBody() {
        RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0,
                (short) command, context);
        HashMap<String, String> parameters = buildParams();
        return builder.buildParamPacket(parameters);
    }
    
    /**
     * FriendUin is the only parameter in the packet.
     */
    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        NonNullMap<String, String> params = new NonNullMap<String, String>();
        params.putNonNull("FriendUin", friendUin);
        
        return params;
    }
}
