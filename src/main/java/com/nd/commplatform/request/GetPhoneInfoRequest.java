/*
 * Asks the server for the user's phone details and stores them in SessionState. execute stores the
 * context and callback, registerListeners creates a NetHandler only on a thread with a Looper, and
 * sendRequest posts a default packet for command 7 with no parameters. On the state event for the
 * current request id, verifyCallStack validates the reply. Status 0 runs parseUserInfo, which
 * records HasPhoneNum and SmsServerPhoneNum and passes UserName to notifyResult, while status 2
 * clears the session flags.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

/**
 * Get phone number
 * 
 */
public class GetPhoneInfoRequest extends GuardedRequest {

    /**
     * Used for both the URL lookup and the packet header.
     */
    private final short cmdCode = 7;
    
    /**
     * Response buffers keyed by request id.
     */
    private HashMap<Integer, ResponseBuffer> requests = new HashMap<Integer, ResponseBuffer>();
    private int requestId;

    /**
     * Null when no Looper was present, which makes execute return -1.
     */
    private NetHandler handler;
    private ResponsePacket2 response;

    public int execute(Context context, NdCallbackListener callback) {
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
            // The success result is sent from parseUserInfo.
            parseUserInfo(errorCode);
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

    private void parseUserInfo(int errorCode) {

        // A missing or blank HasPhoneNum resets SessionState.hasPhoneNum to 0; "" gives 0 and "1"
        // gives 1.
        String hasPhoneNum = response.getStringField("HasPhoneNum");
        if (null == hasPhoneNum || hasPhoneNum.trim().equals("".trim())) {
            SessionState.hasPhoneNum = 0;
        } else {
            SessionState.hasPhoneNum = Integer.valueOf(hasPhoneNum);
        }

        String userName = response.getStringField("UserName");
        String smsServerPhoneNum = response.getStringField("SmsServerPhoneNum");

        // A missing or blank SmsServerPhoneNum leaves the earlier SessionState value in place.
        if (!(null == smsServerPhoneNum || smsServerPhoneNum.trim().equals(
                "".trim()))) {
            SessionState.smsServerPhoneNum = smsServerPhoneNum;
        }
        // UserName is the callback data and may be null.
        notifyResult(response, errorCode, userName);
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
        // URL for command 7 under ServiceConfig.urlKey.
        requestId = manager.send(ServerConfigCache.getInstance()
                .lookupString(cmdCode, ServiceConfig.urlKey),
                buildRequestBody(), respBuf, null, handler, context);
        requests.put(requestId, respBuf);

        return requestId;
    }

    private byte[] buildRequestBody() {
        RequestPacketBuilder builder = new RequestPacketBuilder(
                (byte) 0, cmdCode, context);
        // The default packet carries no parameters.
        return builder.buildDefaultPacket();
    }

}
