/*
 * Submits a payment confirmation for an order and records its outcome per order serial in
 * SessionState. execute stores the order and product values plus context and callback.
 * registerListeners creates a NetHandler only on a thread with a Looper, and sendRequest posts
 * command 104, with a UTF-8 JSON body, to the URL under ServiceConfig.urlKeyAlt. The state event
 * for the current request id runs verifyCallStack, which reads the status from a string field of
 * the reply instead of getSessionId. cacheResult writes each -2 and -3 outcome, and each parsed
 * status, into SessionState.orderResults before it reaches notifyResult.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirm payment result
 * 
 */
public class PayOrderRequest extends GuardedRequest {


    /**
     * Response buffers keyed by request id.
     */
    private HashMap<Integer, ResponseBuffer> requests = new HashMap<Integer, ResponseBuffer>();
    private int requestId;

    private NetHandler handler;
    private ResponsePacket2 response;

    /**
     * Key under which cacheResult stores the mapped result.
     */
    private String orderSerial;
    private String productId;
    private String productName;
    /**
     * Price and discount are written to the JSON body as numbers.
     */
    private double price;
    private double discount;
    /**
     * Written to the JSON body as an int.
     */
    private int count;
    /**
     * Passed into the JSON body as given.
     */
    private String extraInfo;

    public int execute(String orderSerial, String productId,
            String productName, double price, double discount, int count,
            String extraInfo, Context context, NdCallbackListener callback) {
        this.orderSerial = orderSerial;
        this.productId = productId;
        this.productName = productName;
        this.price = price;
        this.discount = discount;
        this.count = count;
        this.extraInfo = extraInfo;

        this.context = context;
        this.callback = callback;
        registerListeners();
        // Nothing is sent; -1 was reported but not cached.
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
                    if (total != 0 && reqid == requestId) {
                            // cacheResult runs before notifyResult, so the order's entry already
                            // holds the mapped -2 when the callback runs.
                            cacheResult(-2);
                        notifyResult(response, -2,
                                null);
                    }
                }

            });

            handler.setErrorListener(new NetHandler.OnErrorListener() {

                @Override
                public void onError(int reqid, int errorCode, Exception ex) {
                    if (reqid == requestId && errorCode != 0) {
                            // Same order as for start events: cache first, then notify.
                            cacheResult(-2);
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

        if (byteBuf.getData() == null || byteBuf.getData().length == 0) {
                // Empty data is cached and reported as -3.
                cacheResult(-3);
            notifyResult(response, -3, null);
            return;

        }
        response = new ResponsePacket2(byteBuf.getData());
        if (!response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
                cacheResult(-3);
            notifyResult(response, -3, null);
            return;

        }
        // The status field's key is resolved through DeviceUtils.lookup.
        String resultStr = response.getStringField(DeviceUtils
                .lookup("AD9A8C8A938BBC909B9A"));

        // If the status field is missing or blank, nothing is cached and notifyResult is not
        // called.
        if (null != resultStr && !resultStr.trim().equals("".trim())) {
            // The field must hold a plain integer string such as "2".
            int errorCode = Integer.valueOf(resultStr);
            switch (errorCode) {
            case 0:
                FileLogger.debug(tag, "success request data!", context);
                break;
            case 2:
                FileLogger.error(tag, "this error code is " + errorCode,
                        context);
                SessionState.loggedIn = false;
                SessionState.sessionId = null;
                break;
            default:
                FileLogger.error(tag,
                        "this error code is " + errorCode, context);
                break;
            }
            // Every parsed status is cached, including 0.
            cacheResult(errorCode);
            // A second field, with its key also resolved through DeviceUtils.lookup, is kept as
            // text and parsed as a Double for the callback.
            String payResult = response.getStringField(DeviceUtils
                    .lookup("BD9E939E919C9A"));
            if (null != payResult) {
                SessionState.lastPayResult = payResult;
                try {
                    // A non-numeric value such as "abc" makes parseDouble throw, and the catch
                    // below returns without calling notifyResult.
                    Double money = Double.parseDouble(payResult);
                    notifyResult(response, errorCode, money);
                } catch (Exception ex) {
                }
            } else {
                // A missing field gives null callback data.
                notifyResult(response, errorCode, null);
            }
        }
    }

    /**
     * Creates the map on first use, converts the code with ErrorCodeMapper and stores its decimal
     * string under orderSerial; a later result for the same serial replaces the earlier one.
     */
    private void cacheResult(int errorCode) {
        if (null == SessionState.orderResults) {
            SessionState.orderResults = new HashMap<String, String>();
        }
        errorCode = ErrorCodeMapper.mapErrorCode(errorCode);
        SessionState.orderResults.put(orderSerial, String.valueOf(errorCode));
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
        // URL for command 104 under urlKeyAlt.
        requestId = manager.send(
                ServerConfigCache.getInstance().lookupString(
                        104, ServiceConfig.urlKeyAlt),
                buildRequestBody(), respBuf, null, handler, context);
        requests.put(requestId, respBuf);

        return requestId;
    }

    private byte[] buildRequestBody() {
        // Header values are 2 and command 104.
        RequestPacketBuilder builer = new RequestPacketBuilder(
                (byte) 2, (short) 104,
                context);
        // The body is raw JSON bytes rather than a parameter map.
        return builer.buildBodyPacket(buildJsonBody());
    }

    private byte[] buildJsonBody() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        try {
            // Seven entries, each with its key resolved through DeviceUtils.lookup; price and
            // discount go in as doubles and count as an int.
            JSONObject json = new JSONObject();
            json.put(DeviceUtils.lookup("BC9090B08D9B9A8DAC9A8D969E93"),
                    orderSerial);
            json.put(DeviceUtils.lookup("AF8D909B8A9C8BB69B"), productId);
            json.put(DeviceUtils.lookup("AF8D909B8A9C8BB19E929A"), productName);
            json.put(DeviceUtils.lookup("AF8D909B8A9C8BAF8D969C9A"), price);
            json.put(DeviceUtils
                    .lookup("AF8D909B8A9C8BB08D9896919E93AF8D969C9A"), discount);
            json.put(DeviceUtils.lookup("AF8D909B8A9C8BBC908A918B"), count);
            json.put(DeviceUtils.lookup("AF9E86BB9A8C9C8D968F8B969091"),
                    extraInfo);
            // The JSON text is encoded as UTF-8.
            return json.toString().getBytes("utf-8");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException or UnsupportedEncodingException was caught.
        return null;
    }
}
