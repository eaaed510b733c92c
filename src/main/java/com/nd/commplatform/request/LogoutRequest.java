/*
 * Tells the server the user is logging out and forwards the reply status. execute stores the
 * context and callback, registerListeners creates a NetHandler only on a thread with a Looper, and
 * sendRequest posts a parameterless packet for command 100. The state event for the current
 * request id runs verifyCallStack, which validates the reply and clears the logged-in flag and
 * session id on status 2. It then reports every status, including 0, to notifyResult with null
 * data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class LogoutRequest extends GuardedRequest {

    /**
     * Used for both the URL lookup and the packet header.
     */
    private final short cmdCode = 100;
    /**
     * Response buffers keyed by request id.
     */
    private HashMap<Integer, ResponseBuffer> requests = new HashMap<Integer, ResponseBuffer>();
    private int requestId;

    /**
     * Null when the calling thread has no Looper.
     */
    private NetHandler handler;
    /**
     * Null until a reply is parsed, so the early error results carry no packet on a first run.
     */
    private ResponsePacket2 response;

    /**
     * Returns the request id from the network manager. Without a Looper on the calling thread, the
     * callback receives -1 and nothing is sent.
     */
    public int execute(Context context, NdCallbackListener callback) {
        this.context = context;
        this.callback = callback;
        registerListeners();
        if (handler == null) {
            return -1;
        }

        FileLogger.debug(tag, "begin request data!", context);
        return sendRequest();
    }

    private void registerListeners() {

        // Only a thread with a Looper gets a NetHandler.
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
        // No case reports the result; the single call after the switch covers every status.
        int errorCode = response.getSessionId();
        switch (errorCode) {
        case 0:
            FileLogger.debug(tag, "success request data!", context);
            break;
        case 2:
            FileLogger.error(tag, "this error code is " + errorCode, context);
            // Only status 2 changes SessionState; success leaves loggedIn unchanged.
            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            break;
        default:
            FileLogger.error(tag, "this error code is " + errorCode, context);
            break;
        }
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
        // URL for command 100 under ServiceConfig.urlKey.
        requestId = manager.send(ServerConfigCache.getInstance()
                .lookupString(cmdCode, ServiceConfig.urlKey),
                buildRequestBody(), respBuf, null, handler, context);
        requests.put(requestId, respBuf);

        return requestId;
    }

    private byte[] buildRequestBody() {
        RequestPacketBuilder builer = new RequestPacketBuilder(
                (byte) 0, cmdCode, context);
        // The default packet carries no parameters.
        return builer.buildDefaultPacket();
    }

}
