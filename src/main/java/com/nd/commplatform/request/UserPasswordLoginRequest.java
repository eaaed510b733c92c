/*
 * Logs in with a user name and password and, on success, fills SessionState straight from the
 * reply fields and saves them to preferences. login stores the credentials, initDispatcher binds a
 * NetHandler to the current Looper, and sendRequest issues the request whose ID is kept in reqId.
 * When the matching state event arrives, verifyCallStack validates the buffered reply, runs
 * applyLoginResult on code 0, and then notifies the caller once with the final code. If the reply
 * sets the owner flag, checkOwner is posted through ownerCheckHandler to upload contacts before
 * the friend service starts; otherwise the friend service starts at once.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class UserPasswordLoginRequest extends GuardedRequest<Object> {

    private short commandId = 36;
    // fields
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    private NetHandler nHandler;

    private int reqId;
    private ResponsePacket2 response;
    private String userName;
    private String password;
    /**
     * applyLoginResult sets this to true when IsOwner is "1", and it then selects the posted
     * checkOwner path in verifyCallStack.
     */
    private boolean autoLogin = false;

    /**
     * Returns the request ID, or -1 when the thread has no Looper, after the callback has already
     * received -1.
     */
    public int login(String userName, String password, Context ctx, NdCallbackListener<Object> callback) {

        this.userName = userName;
        this.password = password;

        this.context = ctx;
        this.callback = callback;

        initDispatcher();
        if (nHandler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);

        return sendRequest();
    }

    private void initDispatcher() {
        if (Looper.myLooper() != null)
            nHandler = new NetHandler();
        if (nHandler == null) {
            notifyResult(response, -1, null);
            return;
        }
        nHandler.setOnStateListener(new NetHandler.OnStateListener() {

            @Override
            public void onState(int arg0, int arg1) {
                if (arg0 != reqId)
                    ;
                else
                    verifyCallStack(arg0);

            }
        });
        nHandler.setOnStartListener(new NetHandler.OnStartListener() {

            @Override
            public void onStart(int arg0, int arg1) {
                if (arg1 != 0) {
                    if (arg0 != reqId)
                        return;
                    notifyResult(response, -2, null);
                }
            }
        });
        nHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
            @Override
            public void onError(int arg0, int arg1, Exception arg2) {
                if (arg0 != reqId)
                    return;
                if (arg1 != 0)
                    notifyResult(response, -2, null);
            }
        });
    }

    private void verifyCallStack(int arg0) {
        ResponseBuffer buf = pendingRequests.get(arg0);
        // The buffer is fetched before cancelPending removes it from pendingRequests.
        cancelPending();
        if ((buf.getData() == null) || (buf.getData().length == 0)) {
            notifyResult(response, -3, null);
            return;
        }
        response = new ResponsePacket2(buf.getData());
        if (!(response.isValid())) {
            FileLogger.error(tag, "Invalid data!", context);
            notifyResult(response, -3, null);
            return;
        }
        // The getSessionId value is the code sent to the caller unless a nonzero ResultCode
        // replaces it on the 0 branch.
        int showError = response.getSessionId();
        switch (showError) {
            case 0:
                FileLogger.debug(tag, "success request data!", context);
                int isLoginSuccess  = applyLoginResult();
                if (isLoginSuccess != 0) {
                    showError = isLoginSuccess;
                } else {
                    // When IsOwner was "1", the upload is posted to ownerCheckHandler; otherwise
                    // the friend service starts directly.
                    if (this.autoLogin) ownerCheckHandler.sendEmptyMessage(0);
                    else persistUin();
                }
                break;
            case 2:
                FileLogger.error(tag,
                        "this error code is " + showError, this.context);
                // Code 2 clears the shared login flag and session ID, and the caller still
                // receives 2.
                SessionState.loggedIn = false;
                SessionState.sessionId = null;
                break;
            default:
                FileLogger.error(tag,
                        "this error code is " + showError, this.context);
                break;
        }
        notifyResult(response, showError, null);
    }

    /**
     * Runs checkOwner later on the thread that created this handler, or the main one.
     */
    private Handler ownerCheckHandler = new Handler(
            Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            checkOwner();
        }
    };

    /**
     * Every string field is copied even when absent from the reply, so a missing field becomes
     * whatever getStringField returns for it rather than the previous session value.
     */
    private int applyLoginResult() {
        int isOK = 0;

        //Service returns a ResultCode which means failure if it's not 0
        String value = response.getStringField("ResultCode");
        if (value != null) {
            try {
                isOK = Integer.parseInt(value);
            } catch (Exception e) {
                isOK = 2001;
            }
        }

        // A nonzero ResultCode, or 2001 for a non-numeric one, stops before any session state
        // changes.
        if (isOK != 0) {
            return isOK;
        }

        SessionState.uin = response.getStringField("Uin");
        SessionState.userName = response
                .getStringField("UserName");
        SessionState.nickName = response
                .getStringField("NickName");
        SessionState.payUserName = response
                .getStringField("PayUserName");
        SessionState.lastUploadContactTime = response
                .getStringField("LastUploadContactTime");
        SessionState.autoLoginSign = response
                .getStringField("AutoLoginSign");
        String value1 = response
                .getStringField("MaxUserCount");
        // A blank or missing MaxUserCount keeps the previous limit.
        if ((value1 != null) && (!(value1.trim().equals("".trim()))))
            SessionState.maxUserCount = Integer.valueOf(value1);

        SessionState.checkSum = response.getStringField("CheckSum");
        value = response
                .getStringField("HasSetPassword");
        // A missing HasSetPassword counts as true; otherwise only "1" does.
        SessionState.hasSetPassword = (value == null) ? true : ((value.trim()
                .equals("1")));

        // A successful password login is always treated as logged in and bound, so saveLoginState
        // runs every time.
        SessionState.loggedIn = true;

        SessionState.hasBindAccount = true;
        AccountStore.saveAccount(this.context, SessionState.userName,
                SessionState.autoLoginSign);
        saveLoginState();

        String result = response.getStringField("IsOwner");
        if ((result != null) && (result.equals("1")))
            autoLogin = true;

        return 0;
    }

    /**
     * Saves the user name, the signature from the reply and the SIM number with password saving
     * and auto-login switched off, then reloads the account.
     */
    private void saveLoginState() {
        UserPrefs.saveSavePassword(this.context, false);
        UserPrefs.saveAutoLogin(this.context, false);
        UserPrefs.saveUserName(this.context, SessionState.userName);
        UserPrefs.saveAutoLoginSign(this.context, SessionState.autoLoginSign);
        UserPrefs.saveSimNum(this.context, DeviceUtils.getSimNum(this.context));
        UserPrefs.loadAccount(this.context);
    }

    /**
     * Starts a contact upload and, whatever status its callback reports, continues to persistUin.
     */
    private void checkOwner() {
        NdCallbackListener listener = new NdCallbackListener() {
            @Override
            public void callback(int status, Object object) {
                persistUin();
            }
        };
        new UploadContactsRequest().requestUpload(true, this.context, listener);
    }

    /**
     * Starts the friend background manager for the current UIN; it is skipped while the UIN is
     * empty.
     */
    private void persistUin() {
        // 如还未赋值 则不进行操作
        if (TextUtils.isEmpty(SessionState.uin)) {
            return;
        }
        FriendBgManager.getInstance().start(this.context, SessionState.uin);
    }

    /**
     * Exceptions from cancellation are printed, so reply handling still proceeds.
     */
    private void cancelPending() {
        try {
            HttpRequestManager.getInstance().cancel(reqId, nHandler);
            pendingRequests.remove(reqId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int sendRequest() {
        ResponseBuffer buffer = new ResponseBuffer();
        HttpRequestManager client = HttpRequestManager.getInstance();
        ServerConfigCache cfg = ServerConfigCache.getInstance();
        String url = cfg.lookupString(commandId, ServiceConfig.server);
        // The returned ID goes into reqId, which the listeners compare against, and keys the
        // buffer in pendingRequests.
        this.reqId = client.execute(url, buildRequestBody(), buffer, null, nHandler, context);
        pendingRequests.put(reqId, buffer);
        return reqId;
    }

    private byte[] buildRequestBody() {
        // The packet has type byte 2 and this command number and carries UserName and Password.
        return new RequestPacketBuilder((byte) 2, commandId, context)
                .buildParamPacket(buildParams());
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("UserName", this.userName);
        p.put("Password", this.password);
        return p;
    }
}
