/*
 * Checks a session for a numeric user id: it posts a type-90 packet with the id as text and
 * updates SessionState from the reply. Control runs sendRequest, registerListeners and
 * submitRequest, then the NetHandler state listener hands the finished reply to verifyCallStack.
 * Every branch of the code switch reaches a single callback with the packet's code; only empty or
 * invalid replies report -3 instead. A 0 reply sets uin, session id and user name and sets
 * syncPending, which the login requests clear on their own success.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class ValidateSessionRequest extends GuardedRequest {
    
    /**
     * Used both for the URL lookup in submitRequest and as the packet type in buildRequestBody.
     */
    private final short requestType = 90;
    
    private int userId;
    
    private int requestId;
    
    private NetHandler dispatcher;
    
    private ResponsePacket2 response;
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    
    
    public ValidateSessionRequest() {
        super();
    }
    
    /**
     * Returns the request id from the network manager. If the calling thread has no Looper, the
     * callback gets -1 and nothing is sent.
     */
    public int sendRequest(int userId, Context context, NdCallbackListener callback) {
        this.userId = userId;
        this.context = context;
        this.callback = callback;
        
        registerListeners();
        if (dispatcher == null) {
            return -1;
        }
        
        FileLogger.debug(tag, "begin request data!", this.context);
        return submitRequest();
    }
    
    private void registerListeners() {
        if (Looper.myLooper() != null) {
            dispatcher = new NetHandler();
        }
        
        if (dispatcher == null) {
            notifyResult(response, -1, null);
            return;
        }
        
        dispatcher.setStateListener(new NetHandler.OnStateListener() {
            @Override
            public void onState(int reqId, int datasize) {
                // Events for ids other than the last submitted one are ignored.
                if (reqId == requestId) {
                    verifyCallStack(reqId);
                }
            }
        });
        
        dispatcher.setStartListener(new NetHandler.OnStartListener() {  
            @Override
            public void onStart(int reqId, int datasize) {
                // Nonzero-size start events and nonzero-type error events end the request with -2.
                if (datasize != 0) {
                    if (reqId == requestId) {
                        notifyResult(response, -2, null);
                    }
                }
            }
        });
        
        dispatcher.setErrorListener(new NetHandler.OnErrorListener() {
            @Override
            public void onError(int reqId, int reqType, Exception e) {
                if (reqId == requestId && reqType != 0) {
                    notifyResult(response, -2, null);
                }
            }
        });
    }
    
    private void verifyCallStack(int requestId) {
        // The buffer is read before removeRequest removes its map entry; the field id that
        // removeRequest cancels equals this parameter because onState only calls in on a match.
        ResponseBuffer httpBody = pendingRequests.get(requestId);
        
        removeRequest();

        if (httpBody.getData() == null || httpBody.getData().length == 0) {
            notifyResult(response, -3, null);
            return;
        }
        
        this.response = new ResponsePacket2(httpBody.getData());
        if (!this.response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);            
            notifyResult(response, -3, null);
            return;
        }
        
        int errorCode = this.response.getSessionId();
        switch (errorCode) {
        case 0://success
            FileLogger.debug(tag, "success request data!", this.context);
            
            saveSessionData(errorCode);
            
            break;
        // 90002 marks the user logged out but still copies the user name from the reply; the
        // session id is kept.
        case 90002:
            FileLogger.error(tag, "this error code is " + errorCode, this.context);
            
            SessionState.loggedIn = false;
            
            saveUserName();
            
            break;
        // Code 2 clears both the login flag and the session id.
        case 2:
            FileLogger.error(tag, "this error code is " + errorCode, this.context);
            
            SessionState.loggedIn = false;
            
            SessionState.sessionId = null;
            
            break;
        // Other codes are only logged; state is left as it was.
        default:
            FileLogger.error(tag, "this error code is " + errorCode, this.context);
              
            break;
        }
        
        // Reached by every branch, so success and failure alike report the packet code; for
        // example 90002 goes to the callback as 90002.
        notifyResult(response, errorCode, null);
    }
    
    private void saveSessionData(int errorCode) {
        // Copies three fields from the reply and sets syncPending, which LoginRequest and
        // QuickLoginRequest reset to false on their own success.
        SessionState.uin = this.response.getStringField(DeviceUtils.resolveKey("AA9691"));
        SessionState.sessionId = this.response.getStringField(DeviceUtils.resolveKey("AC9A8C8C969091B69B"));
        SessionState.userName = this.response.getStringField(DeviceUtils.resolveKey("AA8C9A8DB19E929A"));
        
        SessionState.syncPending = true;
    }
    
    private void saveUserName() {
        SessionState.userName = this.response.getStringField(DeviceUtils.resolveKey("AA8C9A8DB19E929A"));
    }
    
    /**
     * 删除请求
     */
    private void removeRequest() {
        try {
            // Errors from cancelling are printed and swallowed, so the reply is still processed.
            HttpRequestManager.getInstance().cancelRequest(requestId, dispatcher);
            pendingRequests.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 提交请求到网络
     */
    private int submitRequest() {
        //保存返回入缓存
        ResponseBuffer buffer = new ResponseBuffer();
        HttpRequestManager mgr = HttpRequestManager.getInstance();
        // The manager's id is kept in requestId before the buffer is stored under it; the URL is
        // looked up by requestType with ServiceConfig.defaultUrl as the default.
        this.requestId = 
            mgr.sendRequest(ServerConfigCache.getInstance().lookupString(requestType, ServiceConfig.defaultUrl), 
                            buildRequestBody(), buffer, null, dispatcher, context);

        pendingRequests.put(requestId, buffer);
        
        return requestId;
    }


    /**
     * 构建请求包参数
     */
    private byte[] buildRequestBody() {
        
        RequestPacketBuilder b = new RequestPacketBuilder((byte)0x00, requestType,
                context);

        HashMap<String, String> params = buildRequestParams();

        return b.buildParamPacket(params);
    }
    
    /**
     * 构建请求参数
     */
    private HashMap<String, String> buildRequestParams() {
        
        FileLogger.debug("TAG", "Set request parameters!", this.context);
        
        NonNullMap<String, String> properties = new NonNullMap<String, String>();
        
        // userId is sent as its decimal string, so 42 becomes "42".
        properties.putNonNull(DeviceUtils.resolveKey("AA9691"), String.valueOf(userId));
        
        return properties;
    }
}
