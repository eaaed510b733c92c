/*
 * Sends a query made of an account type and a third-party ID and reports the outcome to the
 * callback, passing the account type back as the result object. login stores the inputs,
 * initDispatcher binds a NetHandler to the calling thread's Looper, and sendRequest issues the
 * request whose ID the listeners match against. verifyCallStack then validates the buffered reply
 * and notifies the caller with the code from getSessionId; the reply body itself is not read.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class ThirdIdQueryRequest extends GuardedRequest<String> {

    private short commandId = 35;

    // fields
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    private NetHandler nHandler;

    private int reqId;
    private ResponsePacket2 response;
    private String accountType;
    private String thirdId;

    /**
     * Returns the request ID, or -1 when the current thread has no Looper, in which case the
     * callback has already received -1.
     */
    public int login(String accountType, String thirdId, Context ctx, NdCallbackListener<String> callback) {

        this.accountType = accountType;
        this.thirdId = thirdId;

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
                // Only the state event of the current request triggers reply parsing; events for
                // other IDs fall into the empty branch.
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
        // The steps run in a fixed order: fetch the buffer, cancel and forget the request, then
        // reject an empty body or an invalid packet with -3.
        ResponseBuffer buf = pendingRequests.get(arg0);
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
                break;
            case 2:
                FileLogger.error(tag,
                        "this error code is " + showError, this.context);
                // Code 2 clears the shared login flag and session ID before the caller is told.
                SessionState.loggedIn = false;
                SessionState.sessionId = null;
                break;
            default:
                FileLogger.error(tag,
                        "this error code is " + showError, this.context);
                break;
        }
        // The accountType given to login is echoed as the result for every code, including
        // failures.
        notifyResult(response, showError, this.accountType);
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
        // The packet header carries type byte 0 and this command number, and the body holds the
        // two parameters.
        return new RequestPacketBuilder((byte) 0, commandId, context)
                .buildParamPacket(buildParams());
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);

        HashMap<String, String> p = new HashMap<String, String>();
        p.put("AccountType", this.accountType);
        p.put("ThirdId", this.thirdId);
        return p;
    }
}
