/*
 * Sends a new nickname to the server and, on success, copies it into SessionState. execute stores
 * the nickname, context and callback, registerListeners creates a NetHandler only on a thread with
 * a Looper, and sendRequest posts command 4 with a NickName parameter. The state event for the
 * current request id runs verifyCallStack, which validates the reply. It updates SessionState for
 * status 0 or 2, then reports the status to notifyResult with null data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class ModifyNickNameRequest extends GuardedRequest {


    private HashMap<Integer, ResponseBuffer> requests = new HashMap<Integer, ResponseBuffer>();
    private int requestId;

    private NetHandler handler;
    private ResponsePacket2 response;

    /**
     * Kept after sending so verifyCallStack can store it on success; calling execute again before
     * the reply replaces it.
     */
    private String nickName;

    public int execute(String nickName, Context context,
            NdCallbackListener callback) {
        this.nickName = nickName;
        this.context = context;
        this.callback = callback;
        registerListeners();
        // Nothing is sent; -1 was already reported.
        if (handler == null) {
            return -1;
        }

        FileLogger.debug(tag, "begin request data!", context);
        return sendRequest();
    }

    private void registerListeners() {

        if (Looper.myLooper() != null) {
            handler = new NetHandler();
        }

        if (handler == null) {
            notifyResult(response, -1, null);
        } else {
            handler.setStateListener(new NetHandler.OnStateListener() {

                @Override
                public void onState(int reqid, int flag) {
                    // Only the current request id triggers reply processing.
                    if (reqid == requestId) {
                        verifyCallStack(reqid);
                    }
                }

            });

            handler.setStartListener(new NetHandler.OnStartListener() {

                @Override
                public void onStart(int reqid, int total) {
                    // A start event with a nonzero total is reported as -2.
                    if (total != 0 && reqid == requestId) {
                        notifyResult(response, -2,
                                null);
                    }
                }

            });

            handler.setErrorListener(new NetHandler.OnErrorListener() {

                @Override
                public void onError(int reqid, int errorCode, Exception ex) {
                    // Nonzero network errors for the current id become -2.
                    if (reqid == requestId && errorCode != 0) {
                        notifyResult(response, -2,
                                null);
                    }
                }

            });
        }
    }

    private void verifyCallStack(int reqid) {
        // Read before removeRequest drops the entry.
        ResponseBuffer byteBuf = requests.get(reqid);
        removeRequest();

        // Missing or empty data is reported as -3.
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
        // The status comes from getSessionId.
        int errorCode = response.getSessionId();
        switch (errorCode) {
        case 0:
            FileLogger.debug(tag, "success request data!", context);
            // The locally stored name is used; the reply is not read for it.
            SessionState.nickName = nickName;
            break;
        case 2:
            FileLogger.error(tag, "this error code is " + errorCode, context);
            // Status 2 marks the session logged out.
            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            break;
        default:
            FileLogger.error(tag, "this error code is " + errorCode, context);
            break;
        }
        // One call after the switch reports every status.
        notifyResult(response, errorCode, null);
    }

    private void removeRequest() {
        try {
            HttpRequestManager manager = HttpRequestManager.getInstance();
            // The handler is detached first; any exception is printed and swallowed.
            manager.detachHandler(requestId, handler);
            requests.remove(requestId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int sendRequest() {
        ResponseBuffer respBuf = new ResponseBuffer();

        HttpRequestManager manager = HttpRequestManager.getInstance();
        // 4 is the URL lookup key here and also the command in buildRequestBody.
        requestId = manager
                .send(ServerConfigCache.getInstance().lookupString(
                        4, ServiceConfig.urlKey),
                        buildRequestBody(), respBuf, null, handler, context);
        requests.put(requestId, respBuf);

        return requestId;
    }

    private byte[] buildRequestBody() {
        // Header values are 0 and command 4.
        RequestPacketBuilder builer = new RequestPacketBuilder(
                (byte) 0, (short) 4,
                context);
        return builer.buildParamPacket(buildParams());
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        NonNullMap params = new NonNullMap<String, String>();
        // The single parameter, added through putNonNull.
        params.putNonNull("NickName", nickName);
        return params;
    }
}
