/*
 * Sends a password change to the server and passes the outcome to notifyResult. execute stores the
 * passwords, context and callback, then registerListeners creates a NetHandler only when the
 * calling thread has a Looper. sendRequest posts the packed body and keeps the response buffer
 * keyed by the returned request id. When the handler reports state for that id, verifyCallStack
 * reads the buffer, parses it as a ResponsePacket2 and branches on its status code. Status 0 saves
 * the account and then resets the stored auto-login and password-saving settings, while status 2
 * marks the session logged out.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

/**
 * Change password request
 * 
 */
public class ChangePasswordRequest extends GuardedRequest {


    /**
     * Response buffers keyed by request id; an entry is added by each send and removed when the
     * state event for that id is handled.
     */
    private HashMap<Integer, ResponseBuffer> requests = new HashMap<Integer, ResponseBuffer>();
    /**
     * Id returned by the latest send; every listener ignores events carrying any other id.
     */
    private int requestId;

    /**
     * Stays null when execute runs on a thread without a Looper, which makes execute return -1.
     */
    private NetHandler handler;
    /**
     * Assigned only once a reply is parsed, so on a first run the -1, -2 and empty-reply -3
     * results pass a null packet.
     */
    private ResponsePacket2 response;

    private String oldPassword;
    private String newPassword;

    public int execute(String oldPassword, String newPassword, Context context,
            NdCallbackListener callback) {
        // Stored before registerListeners, which may call notifyResult at once when no handler can
        // be made.
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.context = context;
        this.callback = callback;
        registerListeners();
        // Nothing is sent in this case; -1 was already passed to notifyResult.
        if (handler == null) {
            return -1;
        }

        FileLogger.debug(tag, "begin request data!", context);
        return sendRequest();
    }

    private void registerListeners() {

        // Without a Looper the handler keeps its previous value, which is null on first use.
        if (Looper.myLooper() != null) {
            handler = new NetHandler();
        }

        if (handler == null) {
            notifyResult(response, -1, null);
        } else {
            // A state event for the current id starts reply processing.
            handler.setStateListener(new NetHandler.OnStateListener() {

                @Override
                public void onState(int reqid, int flag) {
                    if (reqid == requestId) {
                        verifyCallStack(reqid);
                    }
                }

            });

            handler.setStartListener(new NetHandler.OnStartListener() {

                @Override
                public void onStart(int reqid, int total) {
                    // A start event with a nonzero total is reported as -2, the same code as a
                    // network error.
                    if (total != 0 && reqid == requestId) {
                        notifyResult(response, -2,
                                null);
                    }
                }

            });

            handler.setErrorListener(new NetHandler.OnErrorListener() {

                @Override
                public void onError(int reqid, int errorCode, Exception ex) {
                    // Only nonzero error codes for the current id become -2.
                    if (reqid == requestId && errorCode != 0) {
                        notifyResult(response, -2,
                                null);
                    }
                }

            });
        }
    }

    private void verifyCallStack(int reqid) {
        // The buffer is read before removeRequest drops the map entry and detaches the handler.
        ResponseBuffer byteBuf = requests.get(reqid);
        removeRequest();

        // Null or zero-length data yields -3 without parsing.
        if (byteBuf.getData() == null || byteBuf.getData().length == 0) {
            notifyResult(response, -3, null);
            return;

        }
        response = new ResponsePacket2(byteBuf.getData());
        if (!response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
            notifyResult(response, -3, null);
            return;

        }
        // The status code is read through getSessionId.
        int errorCode = response.getSessionId();
        switch (errorCode) {
        case 0:
            // The current user name is saved through AccountStore before the callback runs.
            AccountStore.saveAccount(context, SessionState.userName, false);
            FileLogger.debug(tag, "success request data!", context);
            notifyResult(response, errorCode, null);
            // Runs after notifyResult, so the callback sees success before the stored login
            // preferences are reset.
            clearSession();
            break;
        case 2:
            FileLogger.error(tag, "this error code is " + errorCode, context);
            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            
            notifyResult(response, errorCode, null);
            break;
        default:
            FileLogger.error(tag, "this error code is " + errorCode, context);
            notifyResult(response, errorCode, null);
            break;
        }
    }
    
    /**
     * Clears the auto-login sign, turns off auto-login and password saving, then reloads the
     * account through UserPrefs.
     */
    private void clearSession() {
        UserPrefs.saveAutoLoginSign(context, null);
        UserPrefs.saveAutoLogin(context, false);
        UserPrefs.saveSavePassword(context, false);
        UserPrefs.loadAccount(context);
    }
    
    
    /**
     * detachHandler runs before the map removal, and any exception is printed rather than passed
     * on.
     */
    private void removeRequest() {
        try {
            HttpRequestManager manager = HttpRequestManager.getInstance();
            manager.detachHandler(requestId, handler);
            requests.remove(requestId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int sendRequest() {
        ResponseBuffer respBuf = new ResponseBuffer();

        HttpRequestManager manager = HttpRequestManager.getInstance();
        // The URL is looked up with key 5 under ServiceConfig.urlKey; buildRequestBody uses the
        // same 5 as its command.
        requestId = manager.send(ServerConfigCache.getInstance()
                .lookupString(5, ServiceConfig.urlKey),
                buildRequestBody(), respBuf, null, handler, context);
        requests.put(requestId, respBuf);

        return requestId;
    }

    private byte[] buildRequestBody() {
        // Header values are 2 and command 5.
        RequestPacketBuilder builer = new RequestPacketBuilder(
                (byte) 2, (short) 5,
                context);
        return builer.buildParamPacket(buildParams());
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        NonNullMap params = new NonNullMap<String, String>();
        // OldPassword is left out when null, while NewPassword is always handed to putNonNull.
        if (oldPassword != null) {
            params.putNonNull("OldPassword", oldPassword);
        }
        params.putNonNull("NewPassword", newPassword);
        return params;
    }
}
