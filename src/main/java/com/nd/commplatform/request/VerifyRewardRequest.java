/*
 * Submits a verification code with a phone number and reports whether a reward was granted, as an
 * OperationResult. start stores both values and the callback, and bindListeners wires a NetHandler
 * whose listeners act only for the current requestId. sendRequest posts the parameter packet and
 * parks its buffer in pending. verifyCallStack reclaims the buffer, cancels the request and
 * rejects empty or invalid replies with -3. A session code of 0 goes on to parseResult, which
 * reports the server's ResultCode; other codes are passed on with null data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class VerifyRewardRequest extends GuardedRequest {
    /**
     * Command code used for the URL lookup and in the packet header.
     */
    private final short command = 0x3b;
    /**
     * Buffers keyed by request id, live between sendRequest and removePending.
     */
    private HashMap<Integer, ResponseBuffer> pending = new HashMap<Integer, ResponseBuffer>();
    private NetHandler handler;
    private int requestId;
    private ResponsePacket2 response;
    // 其它业务需要用到的参数。
    private String verifyCode;
    private String phoneNo;

    public int start(String verifyCode,
    				 String phoneNo,
                     Context context, NdCallbackListener<OperationResult> callback) {
        // 业务参数赋值
    	this.verifyCode = verifyCode;
    	this.phoneNo = phoneNo;

    	this.context = context;
        this.callback = callback;
        bindListeners();
        if (handler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);
        // Returns the request id that listener events are compared with.
        return sendRequest();
    }

    private void bindListeners() {
        if (Looper.myLooper() != null) {
            handler = new NetHandler();

        }
        // After the -1 notification, start sends nothing.
        if (handler == null) {
            notifyResult(response, -1, null);
            return;
        }
        handler.setOnStateListener(new NetHandler.OnStateListener() {
            @Override
            public void onState(int index, int status) {
                // Only events for the current requestId are processed; others are ignored.
                if (index == requestId) {
                    verifyCallStack(index);
                }
            }
        });
        handler.setOnStartListener(new NetHandler.OnStartListener() {
            @Override
            public void onStart(int index, int ret) {
                // A non-zero start code ends the request with -2 and no data.
                if (ret != 0 && index == requestId) {
                    notifyResult(response, -2, null);
                }
            }
        });
        handler.setOnErrorListener(new NetHandler.OnErrorListener() {
            @Override
            public void onError(int index, int stage, Exception error) {
                // Errors at stage 0 are ignored; any other stage is reported as -2.
                if (index == requestId && stage != 0) {
                    notifyResult(response, -2, null);
                }
            }
        });
    }

    private void verifyCallStack(int index) {
        ResponseBuffer buffer = pending.get(index);
        // Removing the entry first guarantees pending no longer holds this id on any branch below.
        removePending();

        // An empty reply gives -3 with response at its previous value, null on a first reply.
        if (null == buffer.getData() || 0 == buffer.getData().length) {
            notifyResult(response, -3, null);
            return;
        }
        response = new ResponsePacket2(buffer.getData());

        // 校验数据
        if (!response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
            notifyResult(response, -3, null);
            return;
        }

        final int sessionId = response.getSessionId();
        // Only code 0 builds a result, and parseResult notifies in that case. Code 2 clears the
        // shared SessionState login flag and session id before notifying.
        switch (sessionId) {
        case 0:
            FileLogger.debug(tag, "success request data!", context);
            // 具体业务逻辑处理。
            parseResult();
            break;
        case 2:
            FileLogger.error(tag, "this error code is " + sessionId, context);
            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            notifyResult(response, sessionId, null);
            break;
        default:
            FileLogger.error(tag, "this error code is " + sessionId, context);
            notifyResult(response, sessionId, null);
        }
    }

    /**
     * The callback code is ResultCode, defaulting to 0 when blank or missing, rather than the
     * session code.
     */
    private void parseResult() {
        String resultCode = response.getStringField("ResultCode");
        if (null == resultCode || resultCode.trim().equals("".trim())) {
            resultCode ="0";
        }
        
        OperationResult result = new OperationResult();
        String hasReward = response.getStringField("HasReward");
        // A blank HasReward counts as "0", so success is false unless the server sends exactly 1;
        // for example "2" also gives false.
        if (null == hasReward || hasReward.trim().equals("".trim())) {
            hasReward ="0";
        }
        
        String resultMsg = response.getStringField("Result");
        
        result.setSuccess(Integer.parseInt(hasReward) == 1);
        // Result is passed through as the message, null included.
        result.setErrorMessage(resultMsg);
        notifyResult(response, Integer.parseInt(resultCode), result);
    }

    private void removePending() {
        // Exceptions from cancel or remove are printed and swallowed so processing continues.
        try {
            HttpRequestManager.getInstance().cancel(requestId, handler);
            pending.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int sendRequest() {
        ResponseBuffer buffer = new ResponseBuffer();
        // The URL is looked up by command and urlKey, and requestId gets send's return value
        // before pending is updated.
        requestId = HttpRequestManager.getInstance().send(
                ServerConfigCache.getInstance().lookupString(command,
                        ServiceConfig.urlKey), buildPacket(), buffer, null,
                handler, context);
        pending.put(requestId, buffer);
        return requestId;
    }

    private byte[] buildPacket() {
        // Byte 2 with buildParamPacket sends the map from buildParams.
        RequestPacketBuilder builder = new RequestPacketBuilder(
                (byte) 2, command, context);
        return builder.buildParamPacket(buildParams());
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        // PhoneNo and VerifyCode are the field names sent; the NonNullMap is returned as a
        // HashMap.
        NonNullMap params = new NonNullMap();
        params.putNonNull("PhoneNo", phoneNo);
        params.putNonNull("VerifyCode", verifyCode);
        return params;
    }
}
