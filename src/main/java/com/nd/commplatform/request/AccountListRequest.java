/*
 * Fetches the account list for this device: it reads a device id, posts a type-92 packet through
 * HttpRequestManager, and splits the reply into a list that is saved in AccountStore and handed to
 * the callback. sendRequest runs registerListeners and then submitRequest, and the NetHandler
 * state listener routes the finished reply into verifyCallStack. The manager's id is kept in
 * requestId and keys pendingRequests, so only events for the latest submit are handled. Failures
 * reach the callback as -1 (no Looper), -2 (start or error event), -3 (empty or invalid reply), 7
 * (no device id) or the reply's own code.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.nd.commplatform.NdCallbackListener;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountListRequest extends GuardedRequest {
    
    private String deviceId = null;
    
    /**
     * Used both as the key that picks the URL in submitRequest and as the packet type in
     * buildRequestBody.
     */
    private short requestType = 92;
    
    private int requestId;
    
    private NetHandler dispatcher;
    
    private boolean isTimeout = true;
    
    private DeviceIdStore deviceIdProvider;
    
    private ResponsePacket2 response;
    /**
     * Maps a manager request id to the buffer its reply is written into; submitRequest adds the
     * entry and removeRequest drops it.
     */
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    
    public AccountListRequest() {
        super();
    }
    
    /**
     * 发送请求
     * @param context
     * @param callback
     */
    public void sendRequest(Context context, NdCallbackListener callback) {
        this.context = context;
        this.callback = callback;
        
        deviceIdProvider = new DeviceIdStore();
        deviceId = deviceIdProvider.getDeviceId(context);
        // With no device id nothing is sent; response is still null here, so the callback gets
        // code 7 with a null packet.
        if (deviceId == null) {
            notifyResult(response, 7, null);

            return;
        }
        
        registerListeners();
        if (dispatcher == null) {
            return;
        }
        
        FileLogger.debug(tag, "begin request data!", this.context);
        submitRequest();
    }
    
    /**
     * 注册事件监听
     */
    private void registerListeners() {
        // The handler is only created when the calling thread has a Looper; otherwise the field
        // stays null and the request stops.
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
                // Events carry the manager's id, and any id other than the last submitted one is
                // ignored.
                if (reqId == requestId) {
                    verifyCallStack(reqId);
                }
            }
        });
        
        dispatcher.setStartListener(new NetHandler.OnStartListener() {  
            @Override
            public void onStart(int reqId, int datasize) {
                // A start event with a nonzero data size ends the request with -2; a zero size is
                // ignored.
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
        // The parameter shadows the field, but both hold the same id because onState only calls in
        // on a match, and removeRequest uses the field.
        ResponseBuffer httpBody = pendingRequests.get(requestId);
        
        // The buffer was fetched above, before this call drops its map entry, so its data is still
        // readable below.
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
        Log.d("accountlist code is", String.valueOf(errorCode));
        switch (errorCode) {
        case 0://success
            parseAccountList();
            
            break;
        case 2:
            SessionState.loggedIn = false;
            
            SessionState.sessionId = null;
            
            notifyResult(response, errorCode, null);
            
            break;
        default:
            FileLogger.error(tag, "this error code is " + errorCode, this.context);
              
            notifyResult(response, errorCode, null);
            
            break;
        }
    }

    private void parseAccountList() {
        String userList = this.response.getStringField(DeviceUtils.resolveKey("BE9C9C908A918BB3968C8B"));
        ArrayList<String> accountList = new ArrayList<String>();
        // A null or empty field still saves and reports an empty list. Example: "a,,b" gives three
        // entries with an empty middle one, while "a,b," gives two because split drops trailing
        // empty strings.
        if (!TextUtils.isEmpty(userList)) {
            String[] list = userList.split(",");
            for (int i = 0; i < list.length; i++) {
                accountList.add(list[i]);
            }
        }

        AccountStore.saveAccountList(accountList);
        notifyResult(response, 0, accountList);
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
        // The URL is looked up by requestType with ServiceConfig.defaultUrl passed as the default;
        // the returned id then keys the stored buffer.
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
        
        // Sends two device identifiers: the one DeviceIdStore stored earlier and the deviceId read
        // in sendRequest.
        properties.putNonNull(DeviceUtils.resolveKey("B6B2ACB6"), DeviceIdStore.getStoredId(this.context));
        properties.putNonNull(DeviceUtils.resolveKey("B6B2BAB6"), this.deviceId);

        return properties;
    }
}
