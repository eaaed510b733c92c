/*
 * Logs in through a third-party token, applies the reply to SessionState, and returns an
 * NdThirdAccountTypeInfo holding the account type and name. login stores the inputs,
 * initDispatcher attaches a NetHandler to the current Looper, and sendRequest issues the request
 * whose ID the listeners match. verifyCallStack validates the buffered reply. On code 0,
 * applyLoginResult updates the session and notifies the caller itself; owners then start a contact
 * upload through mOwnerHandler and others start the friend service. Error codes are notified
 * directly from verifyCallStack.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;

import java.util.HashMap;

import org.json.JSONObject;

public class ThirdPartyLoginRequest extends GuardedRequest<NdThirdAccountTypeInfo> {

    private short commandId = 33;
    // fields
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    private NetHandler nHandler;
    /* 相应的请求的 ID， 根据该ID与收到的 Response 判断对应对 同步请求 */
    private int reqId;
    /* 请求返回值的解析容器 */
    private ResponsePacket2 response;
    /**
     * 账号类型
     */
    private String accountType;
    /**
     * 身份令牌
     */
    private String token;
    /**
     * 用户是否切换了账号
     */
    private boolean isSwitch;
    /**
     * 当前用户 是否 是 本应用的拥有者
     */
    private boolean isOwner = false;
    /**
     * 拥有者登陆成功后的处理，交由 {@code checkOwner} 执行
     */
    private Handler mOwnerHandler = new Handler(
            Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()) {
        // Runs checkOwner on the Looper of the thread that built this object, or on the main
        // Looper, once this posted message is handled.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 处理 应用拥有者 登陆后的 事件
            checkOwner();
        }
    };

    /**
     * Returns the request ID, or -1 when the calling thread has no Looper, after -1 has already
     * gone to the callback.
     */
    public int login(String accountType, String token, boolean isSwitch,
                     Context ctx, NdCallbackListener<NdThirdAccountTypeInfo> callback) {

        this.accountType = accountType;
        this.token = token;
        this.isSwitch = isSwitch;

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
        // The buffer is read before cancelPending removes its entry.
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

        // Here each branch notifies the caller itself; on success that happens inside
        // applyLoginResult rather than after the switch.
        int showError = response.getSessionId();
        switch (showError) {
            case 0:
                FileLogger.debug(tag, "success request data!", context);

                // 处理登陆结果
                showError = applyLoginResult();

                // A nonzero ResultCode, or 2001 for a non-numeric one, is reported here;
                // applyLoginResult has not notified in that case.
                if (showError != 0) {
                    // 登陆失败的情况下， 直接返回登陆结果处理
                    notifyResult(response, showError, null);
                } else {
                    // 登陆成功的情况下
                    if (!SessionState.loggedIn) {
                        // 未获得登陆状态时 直接返回
                        return;
                    }

                    // 登陆成功的事件 响应
                    if (isOwner) {
                        mOwnerHandler.sendEmptyMessage(0);
                    } else {
                        persistUin();
                    }
                }

                break;
            case 2:
                FileLogger.error(tag,
                        "this error code is " + showError, this.context);
                // Code 2 clears the shared login flag and session ID.
                SessionState.loggedIn = false;
                SessionState.sessionId = null;
                notifyResult(response, showError, null);
                break;

            default:
                FileLogger.error(tag,
                        "this error code is " + showError, this.context);
                notifyResult(response, showError, null);
                break;
        }

    }

    /**
     * Returns the ResultCode early when it is nonzero. Otherwise it updates the session, saves
     * preferences when logged in, and notifies the caller with code 0 and an
     * NdThirdAccountTypeInfo before returning 0.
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

        if (isOK != 0) {
            return isOK;
        }

        // This check runs before Uin changes: with no prior UIN, the auto-login signature is
        // cleared further down.
        boolean isDiff = TextUtils.isEmpty(SessionState.uin);

        JSONObject response_obj = response.getJsonBody();

        // A missing SessionId keeps the current one.
        SessionState.sessionId = response_obj.optString("SessionId", SessionState.sessionId);

        String result = response_obj.optString("Uin", null);
        // Only a non-blank Uin clears guest mode and sets the login flag. A missing Uin keeps the
        // previous UIN and flags, while a blank one is still stored as the UIN but changes neither
        // flag.
        if ((result != null)
                && (!(result.trim().equals("".trim())))) {
            SessionState.isGuest = false;
            SessionState.loggedIn = ((result == null) || (result.length() <= 0)) ? false
                    : true;
        }
        Log.d("VerifyThirdPlatform", String.valueOf(SessionState.loggedIn));
        SessionState.uin = result == null ? SessionState.uin : result;

        result = response_obj.optString("UserName", SessionState.userName);
        SessionState.userName = result;

        result = response_obj.optString("NickName", SessionState.nickName);
        SessionState.nickName = result;

        result = response_obj.optString("PayUserName", SessionState.payUserName);
        SessionState.payUserName = result;

        result = response_obj.optString("PhoneNum", SessionState.phoneNum);
        SessionState.phoneNum = result;

        result = response_obj.optString("LastUploadContactTime", SessionState.lastUploadContactTime);
        SessionState.lastUploadContactTime = result;

        SessionState.autoLoginSign = isDiff ? "" : SessionState.autoLoginSign;

        // MaxUserCount defaults to an empty string, which keeps the previous limit.
        String value1 = response_obj
                .optString("MaxUserCount", "");
        if ((value1 != null) && (!(value1.trim().equals("".trim()))))
            SessionState.maxUserCount = Integer.valueOf(value1);

        SessionState.checkSum = response_obj.optString("CheckSum", SessionState.checkSum);

        // HasBind91 and HasSetPassword default to "0", so missing fields mean not bound and no
        // password set.
        value = response_obj.optString("HasBind91", "0");
        SessionState.hasBindAccount = value.trim().equals("1") ? true : false;

        value = response_obj.optString("HasSetPassword", "0");
        SessionState.hasSetPassword = (value == null) ? true : ((value.trim()
                .equals("1")));

        // The account is stored with the current auto-login signature, which is empty when isDiff
        // held.
        AccountStore.saveAccount(this.context, SessionState.userName,
                SessionState.autoLoginSign);
        if (SessionState.loggedIn) {
            saveLoginState();
        }
        value = response_obj.optString("IsOwner", "");
        if ((value != null) && (value.equals("1"))) {
            isOwner = true;
        }

        // AccountType falls back to the type sent in the request and is parsed as an integer;
        // AccountName defaults to an empty string.
        String accountType = response_obj.optString("AccountType", this.accountType);
        String accountName = response_obj.optString("AccountName", "");
        notifyResult(response, isOK,
                new NdThirdAccountTypeInfo(Integer.parseInt(accountType), accountName, true));
        return 0;
    }

    /**
     * Password saving and auto-login are switched off only when no signature is held. The user
     * name, signature and SIM number are saved either way before the account is reloaded.
     */
    private void saveLoginState() {
        if (TextUtils.isEmpty(SessionState.autoLoginSign)) {
            UserPrefs.saveSavePassword(this.context, false);
            UserPrefs.saveAutoLogin(this.context, false);
        }

        UserPrefs.saveUserName(this.context, SessionState.userName);

        UserPrefs.saveAutoLoginSign(this.context,
                SessionState.autoLoginSign);

        UserPrefs.saveSimNum(this.context,
                DeviceUtils.getSimNum(this.context));
        UserPrefs.loadAccount(this.context);
    }

    /**
     * 发起上传请求，完成后调用 persistUin
     */
    private void checkOwner() {
        NdCallbackListener listener = new NdCallbackListener() {

            @Override
            public void callback(int status, Object object) {
                persistUin();
            }
        };

        (new UploadContactsRequest()).requestUpload(true, this.context,
                listener);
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
     * Cancels reqId and drops its buffer; any exception is printed and ignored.
     */
    private void cancelPending() {
        try {
            HttpRequestManager.getInstance().cancel(reqId, nHandler);
            pendingRequests.remove(reqId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the URL for this command number, issues the request, and keeps its buffer under the
     * returned ID, which reqId also holds for the listeners.
     */
    private int sendRequest() {

        ResponseBuffer buffer = new ResponseBuffer();

        HttpRequestManager client = HttpRequestManager.getInstance();
        ServerConfigCache cfg = ServerConfigCache.getInstance();

        String url = cfg.lookupString(commandId, ServiceConfig.server);
        this.reqId = client.execute(url, buildRequestBody(), buffer, null, nHandler, context);

        pendingRequests.put(reqId, buffer);
        return reqId;
    }

    private byte[] buildRequestBody() {
        return new RequestPacketBuilder((byte) 0, commandId, context)
                .buildParamPacket(buildParams());
    }

    /**
     * OAuthVersion is always "2", and IsSwitch is sent as "1" or "0".
     */
    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);

        HashMap<String, String> p = new HashMap<String, String>();
        p.put("AccountType", accountType);
        p.put("Token", token);
        p.put("OAuthVersion", "2");
        p.put("IsSwitch", isSwitch ? "1" : "0");
        return p;
    }
}
