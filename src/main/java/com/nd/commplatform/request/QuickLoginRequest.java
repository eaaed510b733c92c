/*
 * Logs in by account with a password or a stored auto-login sign: it posts a type-2 packet and, on
 * success, fills SessionState including the session id, saves the account and login preferences,
 * and starts FriendBgManager for the uin. sendRequest returns the manager's request id or -1, and
 * the reply reaches verifyCallStack through the NetHandler state listener, which reports one final
 * code to the callback. Failed logins clear the stored auto-login setting, and codes 2002, 2003
 * and 2006 also update the account's state in AccountStore. The handler field runs syncContacts on
 * any message posted to it.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class QuickLoginRequest extends GuardedRequest {
	
    private String account;
    
    private String password;
    
    /**
     * Sets the auto-login flag sent to the server when the stored sign does not match the
     * password.
     */
    private boolean autoLogin;
    
    /**
     * Written to UserPrefs as the save-password setting after a successful login.
     */
    private boolean rememberPassword;
    
    private int requestId;
    
    private NetHandler dispatcher;
    
    private ResponsePacket2 response;
    
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    
    /**
     * Set to true only when the reply's owner field is "1".
     */
    private boolean isOwner = false;
    
    /**
     * Calls syncContacts on every message. The Handler is built when the object is created, on
     * that thread's Looper or else the main one.
     */
    private Handler handler = new Handler(
            Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            syncContacts();
        }
    };
    
    
    public QuickLoginRequest() {
        super();
    }
    
    /**
     * 发送请求
     * @param account
     * @param password
     * @param autoLogin
     * @param rememberPwd
     * @param context
     * @param callback
     * @return 请求id
     */
    public int sendRequest(String account, String password, boolean autoLogin, boolean rememberPwd,
            Context context, NdCallbackListener callback) {
        this.account = account;
        this.password = password;
        this.autoLogin = autoLogin;
        this.rememberPassword = rememberPwd;
        this.context = context;
        this.callback = callback;
        
        registerListeners();
        // -1 goes to the callback, from registerListeners, and to the caller.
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
                // Only events for the last submitted id are handled.
                if (reqId == requestId) {
                    verifyCallStack(reqId);
                }
            }
        });
        
        dispatcher.setStartListener(new NetHandler.OnStartListener() {  
            @Override
            public void onStart(int reqId, int datasize) {
                // Nonzero-size start events and nonzero-type error events report -2.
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
        // The buffer is read before removeRequest drops its map entry.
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
                // The account's state is updated with true for 2002 and false for 2003 and 2006;
                // every nonzero result also clears auto-login and becomes the callback code.
                if (retCode == 2002 || retCode == 2003 || retCode == 2006) {
                    AccountStore.updateAccountState(context, this.account, retCode == 2002);
                }
                
                UserPrefs.clearAutoLogin(context);
                
                errorCode = retCode;
            }
            else {
                cacheLastUser();
            }
            
            break;
        case 2:
            FileLogger.error(tag, "this error code is " + errorCode, this.context);

            // Unlike the other failure branches, code 2 keeps the auto-login setting and only
            // clears the shared session.
            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            break;
            
        default:
            FileLogger.error(tag, "this error code is " + errorCode, this.context);

            // Any other packet code clears auto-login before it is reported.
            UserPrefs.clearAutoLogin(context);
            
            break;
        }
        
        // This check also catches 2002, 2003 and 2006 when they arrive as the packet code through
        // the default branch; example: packet code 2003 updates the account state with false and
        // the callback receives 2003.
        if (errorCode == 2002 || errorCode == 2003 || errorCode == 2006) {
            AccountStore.updateAccountState(context, this.account, errorCode == 2002);
        }

        notifyResult(response, errorCode, null);
    }
    
    private int saveLoginResult() {
        int resultCode = 0;

        // A missing result field counts as 0; a value that is not an integer becomes 2001.
        // SessionState is left untouched unless the result is 0.
        String resultCodeStr = this.response.getStringField(DeviceUtils.resolveKey("AD9A8C8A938BBC909B9A"));
        if (resultCodeStr != null) {
            try {
                resultCode = Integer.parseInt(resultCodeStr);
            } catch (Exception e) {
                resultCode = 2001;
            }
        }

        if (resultCode != 0) {
            return resultCode;
        }

        SessionState.uin = this.response.getStringField(DeviceUtils.resolveKey("AA9691"));
        SessionState.userName = this.response.getStringField(DeviceUtils.resolveKey("AA8C9A8DB19E929A"));
        SessionState.nickName = this.response.getStringField(DeviceUtils.resolveKey("B1969C94B19E929A"));
        SessionState.payUserName = this.response.getStringField(DeviceUtils.resolveKey("AF9E86AA8C9A8DB19E929A"));
        SessionState.extraFlag = this.response.getStringField(DeviceUtils.resolveKey("AF9790919AB18A92"));
        SessionState.lastUploadContactTime = this.response.getStringField(DeviceUtils.resolveKey("B39E8C8BAA8F93909E9BBC90918B9E9C8BAB96929A"));
        SessionState.autoLoginSign = this.response.getStringField(DeviceUtils.resolveKey("BE8A8B90B390989691AC969891"));
        
        String maxUserCountStr = this.response.getStringField(DeviceUtils.resolveKey("B29E87AA8C9A8DBC908A918B"));
        // Blank values keep the old maxUserCount; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException, which is not caught.
        if (maxUserCountStr != null && !maxUserCountStr.trim().equals("".trim())) {
            SessionState.maxUserCount = Integer.valueOf(maxUserCountStr);
        }
        
        // Unlike LoginRequest, this path stores the session id from the reply and also marks a
        // password as set.
        SessionState.sessionId = this.response.getStringField(DeviceUtils.resolveKey("AC9A8C8C969091B69B"));
        SessionState.checkSum = this.response.getStringField(DeviceUtils.resolveKey("BC979A9C94AC8A92"));

        SessionState.hasSetPassword = true;
        SessionState.loggedIn = true;
        
        String isRemberLogin = this.response.getStringField(DeviceUtils.resolveKey("B68CBB9A9D8A98"));
        // rememberLogin is only ever switched on here; a reply without "1" leaves the earlier
        // value, which buildRequestParams sends on the next login.
        if (isRemberLogin != null) {
            if (isRemberLogin.trim().equals("1")) {
                SessionState.rememberLogin = true;
            }
        }
        
        //保存账号
        AccountStore.saveAccount(context, SessionState.userName, SessionState.autoLoginSign);
        saveAccountPrefs();
        
        String ownerFlag = this.response.getStringField(DeviceUtils.resolveKey("B68CB088919A8D"));
        if (ownerFlag != null) {
        	if (ownerFlag.equals("1")) {
        		this.isOwner = true;
        	}
        }
        
        SessionState.syncPending = false;
        
        //清空缓存二维码
        QrCodeCache.clearCache(context);
        
        return 0;
    }
    
    private void saveAccountPrefs() {
        // Save-password follows the caller's choice while auto-login is always written true; the
        // SIM number from DeviceUtils is stored alongside.
        UserPrefs.saveSavePassword(this.context, this.rememberPassword);
        UserPrefs.saveAutoLogin(this.context, true);
        UserPrefs.saveUserName(this.context, SessionState.userName);
        UserPrefs.saveAutoLoginSign(this.context, SessionState.autoLoginSign);
        UserPrefs.saveSimNum(this.context, DeviceUtils.getSimNumber(this.context));
        UserPrefs.loadAccount(this.context);
    }
    
    //上传通讯录，完成后再调用cacheLastUser
    private void syncContacts() {
        // The upload result is ignored; cacheLastUser runs once the upload calls back, whatever
        // its code.
        NdCallbackListener callback = new NdCallbackListener() {
            @Override
            public void callback(int retCode, Object info) {
                cacheLastUser();
            }
        };

        new UploadContactsRequest().requestUpload(true, this.context, callback);
    }
    
    private void cacheLastUser() {
        // A null or empty uin means no background work.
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
            mgr.sendRequest(ServerConfigCache.getInstance().lookupString(2, ServiceConfig.defaultUrl), 
                            buildRequestBody(), buffer, null, dispatcher, context);

        pendingRequests.put(requestId, buffer);
        
        return requestId;
    }


    /**
     * 构建请求包参数
     */
    private byte[] buildRequestBody() {
        
        RequestPacketBuilder b = new RequestPacketBuilder((byte)0x02, (short)2,
                context);

        HashMap<String, String> params = buildRequestParams();

        return b.buildParamPacket(params);
    }
    
    /**
     * 构建请求参数
     */
    private HashMap<String, String> buildRequestParams() {
        
        FileLogger.debug("TAG", "Set request parameters!", this.context);

        // A plain HashMap, so null values such as a null account are stored as they are.
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put(DeviceUtils.resolveKey("AA8C9A8DB19E929A"), this.account);
        String signTmp = UserPrefs.getAutoLoginSign(this.context);
        // The password goes under the same key in every branch; only the flag differs. It is "1"
        // when the stored auto-login sign equals the password or autoLogin is true, else "0".
        // Example: stored sign "s1", password "s1", autoLogin false gives "1"; password "p",
        // autoLogin false gives "0".
        if (signTmp != null && signTmp.equals(password)) {
            properties.put(DeviceUtils.resolveKey("AFAF663D55347A6A"), this.password);

            properties.put(DeviceUtils.resolveKey("BE8A8B90B390989691"), "1");
        } else {
            if (this.autoLogin) {
                properties.put(DeviceUtils.resolveKey("AFAF663D55347A6A"), this.password);

                properties.put(DeviceUtils.resolveKey("BE8A8B90B390989691"), "1");
            } else {
                properties.put(DeviceUtils.resolveKey("AFAF663D55347A6A"), this.password);

                properties.put(DeviceUtils.resolveKey("BE8A8B90B390989691"),
                        "0");
            }
        }

        properties.put(DeviceUtils.resolveKey("BC979E91919A93B69B"), ChannelIdProvider.getChannelId(this.context));
        
        // Sends the rememberLogin value kept in SessionState, which an earlier reply may have set.
        properties.put(DeviceUtils.resolveKey("B68CBB9A9D8A98"), SessionState.rememberLogin ? "1"
                : "0");
        
        properties.put(DeviceUtils.resolveKey("B6BCBCB6BB"), DeviceUtils.getClientId(context));
        
        return properties;
    }
}
