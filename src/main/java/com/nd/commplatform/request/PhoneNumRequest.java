/*
 * Sends a phone number with command 96 to the common server and reports only the result code,
 * since the listener's payload is null on every path. request stores the number, setupCallbacks
 * attaches a NetHandler when the calling thread has a Looper, and sendRequest posts the body and
 * keeps the reply buffer under the returned id. verifyCallStack handles the matching state change,
 * and codes from the server pass through unchanged. The local codes -1, -2 and -3 mark a missing
 * Looper, a start or error signal, and an empty or invalid reply.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class PhoneNumRequest extends GuardedRequest<Object> {
    private short commandId = 96;
    private int requestId;
    private ResponsePacket2 response;
    private NetHandler requestHandler;
    private String phoneNum;
    /**
     * Maps each request id to its reply buffer until removeRequest.
     */
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();

    public int request(String phoneNum, Context context,
                                         NdCallbackListener<Object> callback) {
        this.phoneNum = phoneNum;
        this.context = context;
        this.callback = callback;
        setupCallbacks();
        if (requestHandler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);
        return sendRequest();
    }

    private void setupCallbacks() {
        if (Looper.myLooper() != null) {
            requestHandler = new NetHandler();
        }

        if (requestHandler == null) {
            notifyResult(response, -1, null);
            return;
        }

        // requestId is read at call time, after sendRequest has stored the returned id.
        requestHandler.setOnStateListener(new NetHandler.OnStateListener() {
            public void onState(int arg1, int arg2) {
                if (arg1 == requestId)
                    verifyCallStack(arg1);
            }
        });

        // A nonzero second argument for the current id ends as -2.
        requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
            public void onStart(int arg1, int arg2) {
                if (arg2 != 0) {
                    if (arg1 == requestId) {
                        notifyResult(response, -2,
                                null);
                    }
                }
            }
        });

        requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
            public void onError(int arg1, int arg2, Exception arg3) {
                if (arg1 == requestId && arg2 != 0)
                    notifyResult(response, -2, null);
            }
        });

    }

    private void verifyCallStack(int callStack) {
        // Looked up before removeRequest drops it.
        ResponseBuffer rb = pendingRequests.get(callStack);

        removeRequest();

        if (rb.getData() == null || rb.getData().length == 0) {

            notifyResult(response, -3, null);
            return;
        }

        response = new ResponsePacket2(rb.getData());

        if (!response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
            notifyResult(response, -3, null);
            return;
        }

        int errorcode = response.getSessionId();
        // Only the side effects differ by code: 2 forgets the session id and marks the user logged
        // out. Then every code goes to notifyResult with a null payload.
        switch (errorcode) {
            case 0:
                FileLogger.debug(tag, "success request data!", context);
                break;
            case 2:
                FileLogger.error(tag, "this error code is " + errorcode, context);
                SessionState.sessionId = null;
                SessionState.loggedIn = false;
                break;
            default:
                FileLogger.error(tag, "this error code is " + errorcode, context);
                break;
        }
        notifyResult(response, errorcode, null);
    }

    private void removeRequest() {
        try {
            // Exceptions while detaching are printed and swallowed.
            HttpRequestManager.getInstance().detach(requestId,
                    requestHandler);
            pendingRequests.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int sendRequest() {
        ResponseBuffer rb = new ResponseBuffer();
        int requestId = 0;

        requestId = HttpRequestManager.getInstance().send(
                ServerConfigCache.getInstance().lookupString(commandId, ServerKind.COMMON),
                buildBody(),
                rb,
                null,
                requestHandler,
                context);

        this.requestId = requestId;

        pendingRequests.put(requestId, rb);
        return requestId;
    }

    private byte[] buildBody() {
        byte[] byts = null;
        // The builder turns the PhoneNum map into the packet bytes for command 96.
        RequestPacketBuilder builder = new RequestPacketBuilder((byte) 2,
                commandId, context);
        HashMap<String, String> params = buildParams();
        byts = builder.buildBodyPacket(params);
        return byts;
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        HashMap<String, String> params = new HashMap<String, String>();
        // A null number is stored as a null value, since this is a plain HashMap.
        params.put("PhoneNum", phoneNum);
        return params;
    }
}
