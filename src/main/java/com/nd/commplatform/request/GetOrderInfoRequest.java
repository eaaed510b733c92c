/*
 * Queries an order by its serial and returns its details packed into a TagItem. execute stores the
 * serial, context and callback, registerListeners creates a NetHandler only on a thread with a
 * Looper, and sendRequest posts command 108 with a single CooOrderSerial parameter to the URL
 * found under ServiceConfig.urlKeyAlt. The state event for the current request id runs
 * verifyCallStack, which validates the reply and on status 0 has parseOrderInfo copy the order
 * fields into a TagItem. Status 2 clears the session, and every other outcome reaches notifyResult
 * with null data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

/**
 * The TagItem type argument matches the data passed to notifyResult on success.
 */
public class GetOrderInfoRequest extends GuardedRequest<TagItem> {


    private HashMap<Integer, ResponseBuffer> requests = new HashMap<Integer, ResponseBuffer>();
    private int requestId;

    private NetHandler handler;
    private ResponsePacket2 response;

    /**
     * Sent unchanged as CooOrderSerial through a plain HashMap.
     */
    private String orderSerial;

    /**
     * Used for both the URL lookup and the packet header.
     */
    private short cmdCode = 108;

    public int execute(String orderSerial, Context context,
            NdCallbackListener<TagItem> callback) {
        this.orderSerial = orderSerial;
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
        ResponseBuffer respBuf = requests.get(reqid);
        removeRequest();

        // Missing or empty data is reported as -3.
        if (respBuf.getData() == null || respBuf.getData().length == 0) {
            notifyResult(response, -3, null);
            return;

        }
        response = new ResponsePacket2(respBuf.getData());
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
            // The success result is sent from parseOrderInfo.
            parseOrderInfo(errorCode);
            break;
        case 2:
            FileLogger.error(tag, "this error code is " + errorCode, context);
            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            notifyResult(response, errorCode, null);
            break;
        default:
            FileLogger
                    .error(tag, "this error code is " + errorCode, context);

            notifyResult(response, errorCode, null);

            break;
        }
    }

    private void parseOrderInfo(int errorCode) {
        // TagItem fields are reused: OrderStatus goes to cmdId, GoodsId to displayText, GoodsInfo
        // to tag, GoodsCount to weight and PayDescription to extra.
        TagItem tagItem = new TagItem();
        String orderStatus = response.getStringField("OrderStatus");
        // A missing or blank OrderStatus becomes "0" so Integer.valueOf gets a number; "  " trims
        // to empty and is replaced.
        if (null == orderStatus || orderStatus.trim().equals("".trim())) {
            orderStatus = "0";
        }

        String goodsId = response.getStringField("GoodsId");
        // GoodsId and GoodsInfo get no default and may stay null.
        String goodsInfo = response.getStringField("GoodsInfo");

        String goodsCount = response.getStringField("GoodsCount");
        // Same default as OrderStatus: a missing or blank count becomes 0.
        if (null == goodsCount || goodsCount.trim().equals("".trim())) {
            goodsCount = "0";
        }
        // May be null; it is passed through as is.
        String payDescription = response.getStringField("PayDescription");

        // Non-blank values must be plain integers for Integer.valueOf.
        tagItem.setCmdId(Integer.valueOf(orderStatus));
        tagItem.setDisplayText(goodsId);
        tagItem.setTag(goodsInfo);
        tagItem.setWeight(Integer.valueOf(goodsCount));
        tagItem.setExtra(payDescription);
        notifyResult(response, errorCode, tagItem);
    }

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
        // This request looks up its URL under urlKeyAlt rather than urlKey.
        requestId = manager.send(ServerConfigCache.getInstance()
                .lookupString(cmdCode, ServiceConfig.urlKeyAlt),
                buildRequestBody(), respBuf, null, handler, context);
        requests.put(requestId, respBuf);

        return requestId;
    }

    private byte[] buildRequestBody() {
        // Header values are 2 and command 108.
        RequestPacketBuilder builer = new RequestPacketBuilder(
                (byte) 2, cmdCode,
                context);
        return builer.buildParamPacket(buildParams());
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        HashMap<String, String> params = new HashMap<String, String>();

        // The only parameter; its key differs from the field name.
        params.put("CooOrderSerial", orderSerial);

        return params;
    }

}
