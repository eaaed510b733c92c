/*
 * Sends a phone number and verification code to the server and turns the reply into one result
 * code for an NdCallbackListener<Boolean>. requestVerifyCode stores the inputs, builds a
 * NetHandler with three listeners, then starts the HTTP request and files its ResponseBuffer in
 * pendingRequests under the returned id. Handler callbacks for that id drive the rest: a state
 * report parses the buffer and reports the server's code, while a nonzero start or error result
 * reports -2. Failures and parsed replies all go out through the inherited notifyResult, and a
 * second call overwrites requestId, so the listeners then match only the newest request.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

/**
 * 手机验证
 * 
 * 
 */

public class PhoneVerifyRequest extends GuardedRequest {

    /**
     * Created in setupListeners only on a thread that has a Looper; while it is null the request
     * is never sent.
     */
    private NetHandler handler;
    /**
     * Id returned by HttpRequestManager for the latest send; the listeners ignore callbacks that
     * carry any other id.
     */
    private int requestId;
    /**
     * 手机号码
     */
    private String phoneNo;

    /**
     * 验证码
     */
    private String verifyCode;

    /**
     * Maps a request id to the buffer the manager fills; sendRequest adds the entry, and
     * verifyCallStack reads it and then removes it.
     */
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();

    /**
     * Sixty, passed both as the first argument of the address lookup and to RequestPacketBuilder.
     */
    private final short timeoutSeconds = 60;

    /**
     * Last parsed reply; it is also passed to notifyResult on failures, so those carry null on a
     * fresh object or the previous reply on a reused one.
     */
    private ResponsePacket2 response;

    /**
     * Stores the inputs and wires the listeners before sending, because sendRequest hands the
     * handler to the manager. Returns the id of the started request, or -1 when none was started.
     */
    public int requestVerifyCode(String verifyCode,
        String phoneNo, Context context, NdCallbackListener<Boolean> callback) {
        this.verifyCode = verifyCode;
        this.phoneNo = phoneNo;
        this.context = context;
        this.callback = callback;
        // Must run before sendRequest, because the handler it creates is what the manager calls
        // back.
        this.setupListeners();
        // setupListeners has already reported -1 in this case, so only the return value is left to
        // set.
        if (handler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);
        return this.sendRequest();
    }

    private void setupListeners() {
        // try to setup NetHandler.
        if (Looper.myLooper() != null) {
            handler = new NetHandler();
        }

        if (handler == null) {
            // -1 reports that no handler could be set up, and nothing is sent afterwards.
            notifyResult(response, -1, null);
            return;
        }

        // Any state report for the current id is treated as completion, because the state argument
        // is not checked before the buffer is parsed.
        handler.setStateListener(new NetHandler.OnStateListener() {
            @Override
            public void onState(int httpRequestId, int state) {
                if (httpRequestId == requestId) {
                    verifyCallStack(httpRequestId);
                }
            }
        });

        handler.setStartListener(new NetHandler.OnStartListener() {
            @Override
            public void onStart(int httpRequestId, int result) {
                // A nonzero start result reports -2; zero means the start went through, so nothing
                // is reported yet.
                if (result != 0 && httpRequestId == requestId) {
                    notifyResult(response, -2, null);
                }
            }
        });

        handler.setErrorListener(new NetHandler.OnErrorListener() {
            @Override
            public void onError(int httpRequestId, int result, Exception e) {
                if (httpRequestId == requestId && result != 0) {
                    notifyResult(response, -2, null);
                }
            }
        });
    }

    private void verifyCallStack(int httpRequestId) {
        // The buffer is fetched before removePendingRequest drops its entry; that method removes
        // by the requestId field, which equals httpRequestId because the listener checked it.
        ResponseBuffer respData = pendingRequests.get(httpRequestId);
        this.removePendingRequest();

        // A missing or zero-length body is reported as -3 without parsing.
        if (respData.getData() == null || respData.getData().length == 0) {
            notifyResult(response, -3, null);
            return;
        }
        response = new ResponsePacket2(respData.getData());
        // A rejected packet also gives -3, and response still holds that rejected packet when it
        // is passed on.
        if (!response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
            notifyResult(response, -3, null);
            return;
        } else {
            // The value from getSessionId is used as the result code: 0 is logged as success, 2
            // also clears the stored login state, other values are only logged, and every valid
            // reply then reaches notifyResult with that code.
            int code = response.getSessionId();
            switch (code) {
            case 0:
                FileLogger.debug(tag, "success request data!", context);
                break;
            case 2:
                FileLogger.error(tag, "this error code is " + code, context);
                // code 2: drop the stored session state
                SessionState.loggedIn = false;
                SessionState.sessionId = null;

                break;
            default:
                FileLogger.error(tag, "this error code is " + code, context);
                break;
            }
            notifyResult(response, code, null);
        }
    }

    private void removePendingRequest() {
        try {
            // If removeRequest throws, the catch skips the map removal below, so the buffer stays
            // in pendingRequests.
            HttpRequestManager.getInstance().removeRequest(requestId, handler);
            pendingRequests.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int sendRequest() {
        ResponseBuffer buffer = new ResponseBuffer();
        // The target address comes from ServerConfigCache, keyed by timeoutSeconds and
        // ServiceConfig.ENCODED_C; the buffer is registered only after startRequest has returned
        // the id.
        requestId = HttpRequestManager.getInstance().startRequest(
            ServerConfigCache.getInstance().lookupString(
            timeoutSeconds, ServiceConfig.ENCODED_C),
            buildRequestBody(), buffer, null, handler, context);
        pendingRequests.put(requestId, buffer);
        return requestId;
    }

    private byte[] buildRequestBody() {
        // Packet type byte 2, with the same 60 that the address lookup uses.
        byte[] requestBody = new RequestPacketBuilder((byte) 2,
            timeoutSeconds, context).buildParamPacket(buildParams());
        return requestBody;
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        // PhoneNo and VerifyCode are the parameter names handed to buildParamPacket; the
        // NonNullMap is returned as a HashMap.
        NonNullMap<String, String> params = new NonNullMap<String, String>();
        // request parameters
        params.putNonNull("PhoneNo", phoneNo);
        params.putNonNull("VerifyCode", verifyCode);
        return params;
    }
}
