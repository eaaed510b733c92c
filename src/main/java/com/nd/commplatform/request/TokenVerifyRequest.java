/*
 * Sends a verification request for a third-party token, optionally with an account name and
 * password, and hands back the HasVerify value from the reply. login stores the inputs; after
 * initDispatcher attaches a NetHandler to the current Looper, sendRequest issues the request and
 * records its ID. When the matching state event arrives, verifyCallStack validates the buffered
 * reply. On code 0, readVerifyResult reads HasVerify and notifies the caller; other codes are
 * passed on with a null result.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

import org.json.JSONObject;

public class TokenVerifyRequest extends GuardedRequest<Integer> {

    private short commandId = 31;

    // fields
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    private NetHandler nHandler;

    private int reqId;
    private ResponsePacket2 response;
    private String accountType;
    private String token;
    private String accountName;
    private String accountPass;
    private boolean autoLogin;

    public int login(String accountType, String token, String accountName, String accountPass,
                     boolean autoLogin, Context ctx, NdCallbackListener<Integer> callback) {

        this.accountType = accountType;
        this.token = token;
        this.accountName = accountName;
        this.accountPass = accountPass;
        this.autoLogin = autoLogin;

        this.context = ctx;
        this.callback = callback;

        initDispatcher();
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
                // Parsing starts only for the state event of the request held in reqId.
                if (arg0 != reqId)
                    ;
                else
                    verifyCallStack(arg0);

            }
        });

        nHandler.setOnStartListener(new NetHandler.OnStartListener() {

            @Override
            public void onStart(int arg0, int arg1) {
                // Nonzero start codes report -2; a zero start code is ignored.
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
        // The buffer is taken before cancelPending removes it from pendingRequests.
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
        int showError = response.getSessionId();
        switch (showError) {
            case 0:
                FileLogger.debug(tag, "success request data!", context);
                // On code 0 the caller is notified from readVerifyResult, so no further
                // notifyResult follows the switch.
                readVerifyResult();
                break;
            case 2:
                FileLogger.error(tag,
                        "this error code is " + showError, this.context);
                // Code 2 clears the shared login flag and session ID before the caller gets 2.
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
     * HasVerify defaults to 0 when missing from the JSON body. It is passed as the Integer result
     * with status 0, and the return value is not used by verifyCallStack.
     */
    private int readVerifyResult() {
        JSONObject response_obj = response.getJsonBody();

        int hasVerify = response_obj.optInt("HasVerify", 0);
        notifyResult(response, 0, hasVerify);
        return 0;
    }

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
        this.reqId = client.execute(url, buildRequestBody(), buffer, null, nHandler, context);
        pendingRequests.put(reqId, buffer);
        return reqId;
    }

    private byte[] buildRequestBody() {
        return new RequestPacketBuilder((byte) 0, commandId, context)
                .buildParamPacket(buildParams());
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);

        HashMap<String, String> p = new HashMap<String, String>();
        p.put("AccountType", this.accountType);
        // Each optional field is sent only when non-null, and AutoLogin only when both name and
        // password are present. For example, a token alone gives AccountType, Token and
        // OAuthVersion.
        if (token != null) {
            p.put("Token", this.token);
        }
        if (accountName != null) {
            p.put("AccountName", this.accountName);
        }
        if (accountPass != null) {
            p.put("AccountPass", this.accountPass);
        }
        if (this.accountName != null && this.accountPass != null) {
            p.put("AutoLogin", this.autoLogin ? "1" : "0");
        }
        p.put("OAuthVersion", "2");
        return p;
    }
}
