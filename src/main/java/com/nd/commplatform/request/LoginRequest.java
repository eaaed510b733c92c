/*
 * Logs in with a user name and password: it posts a type-91 packet and, when both the packet code
 * and the reply's ResultCode are 0, fills SessionState with the user fields, saves the name and
 * auto-login sign through UserPrefs and AccountStore, and starts FriendBgManager for the user's
 * uin. sendRequest returns the manager's request id, or -1 when the thread has no Looper, and the
 * reply then reaches verifyCallStack through the NetHandler state listener. Every handled reply
 * ends in one callback with the final code.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class LoginRequest extends GuardedRequest {
    
    /**
     * Picks both the server URL in submitRequest and the packet type in buildRequestBody.
     */
    private final short requestType = 91;
    
    private String userName;
    
    private String password;
    
    private int requestId;
    
    private NetHandler dispatcher;
    
    private ResponsePacket2 response;
    
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    
    private boolean isOwner = false;
    
    
    public LoginRequest() {
        super();
    }
    
    /**
     * 发送请求
     * @param userName
     * @param password
     * @param context
     * @param callback
     * @return 请求id
     */
    public int sendRequest(String userName, String password,
            Context context, NdCallbackListener callback) {
        this.userName = userName;
        this.password = password;
        this.context = context;
        this.callback = callback;
        
        registerListeners();
        // -1 goes to the callback, from registerListeners, and to the caller as the return value.
        if (dispatcher == null) {
            return -1;
        }
        
        FileLogger.debug(tag, "begin request data!", this.context);
        return submitRequest();
    }
    
    private void registerListeners() {
        // Needs a Looper on the calling thread; otherwise dispatcher stays null.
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
                // Events for any id other than the last submitted one are ignored.
                if (reqId == requestId) {
                    verifyCallStack(reqId);
                }
            }
        });
        
        dispatcher.setStartListener(new NetHandler.OnStartListener() {  
            @Override
            public void onStart(int reqId, int datasize) {
                // Nonzero-size start events and nonzero-type error events both end the request
                // with -2.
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
        // The buffer is read before removeRequest deletes its entry; an empty or invalid reply
        // reports -3.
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
            
            //保存登录信息
            int retCode = saveLoginResult();
            if (retCode != 0) {
                errorCode = retCode;
            }
            else {
                //拉背景
                cacheLastUser();
            }
            
            notifyResult(response, errorCode, null);
            
            break;
        // The default label comes before case 2, but case order does not affect matching: code 2
        // still takes its own branch, which also clears the login state.
        default:
            FileLogger.error(tag, "this error code is " + errorCode, this.context);
              
            notifyResult(response, errorCode, null);
            
            break;
        case 2:
            FileLogger.error(tag, "this error code is " + errorCode, this.context);

            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            
            notifyResult(response, errorCode, null);
            
            break;
        }
        
        
    }
    
    private int saveLoginResult() {
        int resultCode = 0;

        // A missing ResultCode counts as 0; a value that is not an integer becomes 3001. Nothing
        // in SessionState or UserPrefs changes unless the result is 0.
        String resultCodeStr = this.response.getStringField("ResultCode");
        if (resultCodeStr != null) {
            try {
                resultCode = Integer.parseInt(resultCodeStr);
            } catch (Exception e) {
                resultCode = 3001;
            }
        }

        if (resultCode != 0) {
            return resultCode;
        }

        SessionState.uin = this.response.getStringField("Uin");
        SessionState.userName = this.response.getStringField("UserName");
        SessionState.nickName = this.response.getStringField("NickName");
        SessionState.payUserName = this.response.getStringField("PayUserName");
        SessionState.lastUploadContactTime = this.response.getStringField("LastUploadContactTime");
        SessionState.autoLoginSign = this.response.getStringField("AutoLoginSign");
        SessionState.checkSum = this.response.getStringField("CheckSum");
        
        // Both flags are first written false, and once the user name and sign are saved they are
        // written true, so both end as true.
        UserPrefs.saveSavePassword(this.context, false);
        UserPrefs.saveAutoLogin(this.context, false);
        UserPrefs.saveUserName(this.context, SessionState.userName);
        UserPrefs.saveAutoLoginSign(this.context, SessionState.autoLoginSign);
        UserPrefs.saveSavePassword(this.context, true);
        UserPrefs.saveAutoLogin(this.context, true);
        
        String maxUserCountStr = this.response.getStringField("MaxUserCount");
        // Blank values leave maxUserCount unchanged; a value that is not a decimal integer makes
        // Integer.valueOf throw NumberFormatException, which is not caught here.
        if (maxUserCountStr != null && !maxUserCountStr.trim().equals("".trim())) {
            SessionState.maxUserCount = Integer.valueOf(maxUserCountStr);
        }

        // With loggedIn true, a later ClientInitRequest success keeps the current session id; this
        // path itself does not set SessionState.sessionId.
        SessionState.loggedIn = true;
        
        String ownerFlag = this.response.getStringField("IsOwner");
        if (ownerFlag != null) {
        	if (ownerFlag.equals("1")) {
        		this.isOwner = true;
        	}
        }
        
        // The account is saved before UserPrefs.loadAccount runs; then syncPending is cleared and
        // cached QR codes are dropped.
        AccountStore.saveAccount(context, SessionState.userName, SessionState.autoLoginSign);
        UserPrefs.loadAccount(context);
        
        SessionState.syncPending = false;
        
        //清空缓存二维码
        QrCodeCache.clearCache(context);
        
        return 0;
    }
    
    //上传通讯录，完成后再调用cacheLastUser
    private void syncContacts() {
        // The upload result is ignored: cacheLastUser runs on success and failure alike.
        NdCallbackListener callback = new NdCallbackListener() {
            @Override
            public void callback(int retCode, Object info) {
                cacheLastUser();
            }
        };

        new UploadContactsRequest().requestUpload(true, this.context, callback);
    }
    
    private void cacheLastUser() {
        // With a null or empty uin no background work is started.
        if (TextUtils.isEmpty(SessionState.uin)) {
            return;
        }
        
        FriendBgManager.getInstance().start(this.context, SessionState.uin);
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
        
        // 0x02 is the first builder argument here, where the session and account-list requests
        // pass 0x00.
        RequestPacketBuilder b = new RequestPacketBuilder((byte)0x02, requestType,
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
        
        // Plain keys are used here, not resolved ones; the channel id comes from
        // ChannelIdProvider.
        properties.putNonNull("UserName", this.userName);
        properties.putNonNull("Password", this.password);
        properties.putNonNull("ChannelId", ChannelIdProvider.getChannelId(this.context));
        
        return properties;
    }
}
