/*
 * Logs in with an account name and password, or a saved auto-login signature, and applies the
 * server's reply to the shared SessionState. login stores its arguments in fields, builds a
 * NetHandler bound to the calling thread's Looper, and sends the request through sendRequest. When
 * the matching request ID reports a state, the handler's listeners call verifyCallStack. That
 * method parses the buffered reply; on success applyLoginResult copies the user fields into
 * SessionState and preferences before the caller is notified through notifyResult. Owners also
 * start an UploadContactsRequest through mOwnerHandler before the friend background service is
 * started with the UIN.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 账号登陆网路请求
 */
public class AccountLoginRequest extends GuardedRequest {
    /**
     * 协议头中 的 协议号
     */
    private short commandId = 21;

    /**
     * http 请求队列
     */
    private HashMap<Integer, ResponseBuffer> pendingRequests =
            new HashMap<Integer, ResponseBuffer>();
    /**
     * http 请求分发器
     */
    private NetHandler nHandler;

    /* 相应的请求的 ID， 根据该ID与收到的 Response 判断对应对 同步请求 */
    private int reqId;
    /* 请求返回值的解析容器 */
    private ResponsePacket2 response;

    /**
     * 账号类型
     */
    private int accountType;
    /**
     * 账号名
     */
    private String accountName;
    /**
     * 账号密码
     */
    private String accountPass;

    /**
     * When true, a failed reply, whether a nonzero ResultCode or a code other than 0 and 2, clears
     * the stored auto-login data through UserPrefs.clearAutoLogin.
     */
    private boolean isAutoLogin;

    /**
     * 当前用户 是否 是 本应用的拥有者
     */
    private boolean owner = false;
    /**
     * 拥有者登陆成功后的处理，交由 {@code checkOwner} 执行
     */
    private Handler mOwnerHandler = new Handler(
            Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()) {
        // Runs later on the thread that created this handler (or the main one), so the owner work
        // starts only after verifyCallStack has already notified the caller.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 处理 应用拥有者 登陆后的 事件
            checkOwner();
        }
    };

    /**
     * 网络请求得实质区域，发起对服务器的 网络请求，并进行相关登陆处理
     *
     * @param accountType 账号 类型
     * @param accountName 账号 用户名
     * @param accountPass 账号 密码
     * @param isAutoLogin 是否 自动登陆
     * @param ctx         上下文
     * @param callback    结果回调调用者
     * @return 请求 ID
     */
    public int login(int accountType, String accountName, String accountPass,
                     boolean isAutoLogin, Context ctx, NdCallbackListener callback) {

        // 赋值
        this.accountType = accountType;
        this.accountName = accountName;
        this.accountPass = accountPass;
        this.isAutoLogin = isAutoLogin;

        // context and callback are inherited fields that notifyResult and the logging calls read
        // later, so they must be set before initDispatcher, which may already report a failure.
        this.context = ctx;
        this.callback = callback;

        // 初始化 分发器
        initDispatcher();
        // Without a Looper no dispatcher exists: initDispatcher has already notified -1, and -1 is
        // returned here instead of a request ID.
        if (nHandler == null) {
            return -1;
        }

        FileLogger.debug(tag, "begin request data!", context);

        // 发起 请求
        return sendRequest();
    }

    /**
     * Creates the NetHandler for the current thread and wires three listeners, each of which
     * ignores events whose ID differs from reqId.
     */
    private void initDispatcher() {
        // 只有 当前线程有 Looper 时才创建分发器
        if (Looper.myLooper() != null) {
            nHandler = new NetHandler();
        }

        // 准备请求器
        if (nHandler == null) {
            // On a first call response is still null here, so the callback receives the -1 code
            // with no packet.
            notifyResult(response, -1, null);
            return;
        }

        // 网络请求 时 中间状态处理
        nHandler.setOnStateListener(new NetHandler.OnStateListener() {

            @Override
            public void onState(int id, int state) {
                // 请求不对，状态不处理
                if (id != reqId) {
                    return;
                }
                // 解析数据
                verifyCallStack(id);
            }
        });

        // 网络请求 开始时状态处理
        nHandler.setOnStartListener(
                new NetHandler.OnStartListener() {

                    @Override
                    public void onStart(int id, int errorCode) {
                        // A nonzero errorCode at start reports -2; a zero code means the request
                        // began normally and nothing is done.
                        if (errorCode != 0) {
                            // 请求不对，状态不处理
                            if (id != reqId) {
                                return;
                            }
                            notifyResult(response, -2, null);
                        }
                    }
                });

        // 网络请求 错误处理
        nHandler.setOnErrorListener(
                new NetHandler.OnErrorListener() {

                    @Override
                    public void onError(int id, int state, Exception wraperException) {
                        // 请求不对，状态不处理
                        if (id != reqId) {
                            return;
                        }

                        // State 0 is not treated as an error here; any other state reports -2.
                        if (state != 0) {
                            notifyResult(response, -2, null);
                        }
                    }
                });
    }

    /**
     * 处理网络 请求 返回包
     *
     * @param requestId 请求 ID
     */
    private void verifyCallStack(int requestId) {
        // 取出请求包
        ResponseBuffer buf = pendingRequests.get(requestId);
        // The buffer is fetched before cancelPending removes its entry from pendingRequests, so
        // its data stays reachable after the request is cancelled and forgotten.
        cancelPending();
        // 解析请求包
        if (buf.getData() == null || buf.getData().length == 0) {
            // -3 covers both an empty body and a packet that fails isValid.
            notifyResult(response, -3, null);
            return;
        }

        // 分析 协议头
        response = new ResponsePacket2(buf.getData());

        // Assert 包正确性
        if (!response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
            notifyResult(response, -3, null);
            return;
        }

        // 处理返回结果
        int showError = response.getSessionId();
        // The value from getSessionId picks the branch and, unless the login step overrides it, is
        // the code passed to the caller.
        switch (showError) {
            case 0:
                // 处理登陆返回结果
                FileLogger.debug(tag, "success request data!", context);

                // A nonzero ResultCode from the reply replaces the 0 reported to the caller: for
                // example ResultCode "5" yields 5, and a non-numeric one yields 2001.
                int loginStatus = applyLoginResult();

                if (loginStatus != 0) {
                    // 如果自动登陆状态下， 出现失败， 则清空自动登陆状态
                    if (isAutoLogin) {
                        UserPrefs.clearAutoLogin(this.context);
                    }

                    showError = loginStatus;
                } else {
                    // 登陆成功的事件 响应
                    if (owner) {
                        // Owners go through mOwnerHandler, which later runs checkOwner; others
                        // start the friend service directly through persistUin.
                        mOwnerHandler.sendEmptyMessage(0);
                    } else {
                        persistUin();
                    }
                }
                break;
            case 2:
                FileLogger.error(tag, "this error code is " + showError,
                        this.context);
                // Code 2 marks the session as gone, so the shared login flag and session ID are
                // reset before the caller gets 2.
                SessionState.loggedIn = false;
                SessionState.sessionId = null;
                break;
            default:
                FileLogger.error(tag, "this error code is " + showError,
                        this.context);

                // 如果 自动登陆的情况下， 出现了错误，则 清除自动登陆数据
                if (isAutoLogin) {
                    UserPrefs.clearAutoLogin(context);
                }

                break;
        }

        // 通知 调用者 请求结果
        notifyResult(response, showError, null);

    }

    /**
     * Reads ResultCode and, only when it is absent or 0, copies the reply into SessionState and
     * preferences. Returns the ResultCode, 2001 for a non-numeric one, or 0.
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

        // isDiff is computed before Uin is overwritten: when no UIN was held yet, the stored
        // auto-login signature is set to an empty string further down.
        boolean isDiff = TextUtils.isEmpty(SessionState.uin);

        JSONObject response_obj = response.getJsonBody();

        // optString falls back to the current SessionState value, so a field missing from the JSON
        // body leaves the session value unchanged.
        String result = response_obj.optString("Uin", SessionState.uin);
        SessionState.uin = result;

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

        value = response.getStringField("MaxUserCount");
        // An empty or blank MaxUserCount keeps the previous limit.
        if ((value != null)
                && (!(value.trim().equals("".trim()))))
            SessionState.maxUserCount = Integer.valueOf(value);

        SessionState.checkSum = response.getStringField("CheckSum");

        value = response.getStringField("HasSetPassword");
        // A missing HasSetPassword counts as true; otherwise only "1", after trimming, means true.
        SessionState.hasSetPassword = (value != null) ? value.trim().equals("1") : true;

        value = response.getStringField("HasBind91");
        // A missing or blank HasBind91 means not bound; "1" and "0" set the flag, and any other
        // value leaves the previous flag as it was.
        if ((value == null) || (value.trim().equals("".trim()))){
            SessionState.hasBindAccount = false;
        } else {
            if (value.equals("1")) {
                SessionState.hasBindAccount = true;
            } else if (value.equals("0")) {
                SessionState.hasBindAccount = false;
            }
        }
        // The login flag follows the binding flag, so an unbound account stays logged out and
        // saveLoginState is skipped.
        SessionState.loggedIn = SessionState.hasBindAccount;

        // The account is stored with an empty signature whatever the reply contains.
        AccountStore.saveAccount(this.context, SessionState.userName, "");
        if (SessionState.loggedIn) {
            saveLoginState();
        }
        value = response.getStringField("IsOwner");
        // Only an IsOwner of exactly "1" sets owner, which verifyCallStack checks after this
        // returns 0.
        if ((value != null) && (value.equals("1")))
            owner = true;
        return 0;
    }

    /**
     * Records the logged-in user in preferences with password saving and auto-login switched off
     * and an empty signature. It also saves the current SIM number, then reloads the stored
     * account through UserPrefs.loadAccount.
     */
    private void saveLoginState() {
        UserPrefs.saveSavePassword(this.context, false);
        UserPrefs.saveAutoLogin(this.context, false);
        UserPrefs.saveUserName(this.context, SessionState.userName);
        UserPrefs.saveAutoLoginSign(this.context, "");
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
                // persistUin runs whatever status the upload reports.
                persistUin();
            }
        };

        (new UploadContactsRequest()).requestUpload(true, this.context,
                listener);
    }

    /**
     * This is the final step of a successful login, reached either directly or from the owner
     * upload callback.
     */
    private void persistUin() {
        // 如还未赋值 则不进行操作
        if (TextUtils.isEmpty(SessionState.uin)) {
            return;
        }
        FriendBgManager.getInstance().start(this.context, SessionState.uin);
    }

    /**
     * Cancels the current reqId with HttpRequestManager and drops its buffer; exceptions are only
     * printed, so reply processing continues.
     */
    private void cancelPending() {
        try {
            HttpRequestManager.getInstance().cancel(reqId, nHandler);
            // 清除 pendingRequests 中的请求
            pendingRequests.remove(reqId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL is looked up by command number in ServerConfigCache. The ID that execute returns is
     * stored in reqId, which the listeners compare incoming IDs against, and the buffer is then
     * queued under that ID.
     */
    private int sendRequest() {
        ResponseBuffer buffer = new ResponseBuffer();

        HttpRequestManager client = HttpRequestManager.getInstance();
        ServerConfigCache cfg = ServerConfigCache.getInstance();

        String url = cfg.lookupString(commandId, ServiceConfig.server);
        this.reqId = client.execute(url, buildRequestBody(), buffer, null, nHandler, context);

        // 加入 http 请求队列
        pendingRequests.put(reqId, buffer);
        return reqId;
    }

    /**
     * Wraps the parameter map in a packet whose header carries the type byte 2 and this command
     * number.
     */
    private byte[] buildRequestBody() {
        return new RequestPacketBuilder((byte) 2, commandId, context)
                .buildParamPacket(buildParams());
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);

        HashMap<String, String> p = new HashMap<String, String>();
        p.put("AccountType", String.valueOf(accountType));
        p.put("AccountName", this.accountName);
        p.put("ChannelId", ChannelIdProvider.getChannelId(context));
        // AutoLogin is "1" only when the given password equals the saved auto-login signature, and
        // the password is sent either way. For example, a saved signature matching accountPass
        // gives AutoLogin 1, while a null or different signature gives 0.
        String last_login_signature = UserPrefs.getAutoLoginSign(context);
        if (last_login_signature != null) {
            if (last_login_signature.equals(accountPass)) {
                p.put("AccountPass", accountPass);
                p.put("AutoLogin", "1");
            } else {
                p.put("AccountPass", accountPass);
                p.put("AutoLogin", "0");
            }
        } else {
            p.put("AccountPass", accountPass);
            p.put("AutoLogin", "0");
        }
        return p;
    }
}
