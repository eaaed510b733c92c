/*
 * Queries the payment server, with command 112, for the status of a batch of orders and delivers a
 * list of OrderStatusInfo. request stores the order-number array, setupCallbacks attaches a
 * NetHandler if the calling thread has a Looper, and sendRequest posts a JSON body and files the
 * reply buffer under the returned id. verifyCallStack runs on the matching state change, detaches,
 * validates the packet and switches on its result code. Code 0 builds the list and code 2 also
 * clears the login state. Start or error signals give -2, empty or invalid replies -3, and a
 * missing Looper -1.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.OrderStatusInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatusRequest extends GuardedRequest<List<OrderStatusInfo>> {
    private short commandId = 112;
    private int requestId;
    private ResponsePacket2 response;
    private NetHandler requestHandler;
    /**
     * Reply buffers keyed by request id; one entry per send, removed in verifyCallStack.
     */
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    private JSONArray orderNos;

    public int request(JSONArray serials, Context context,
                                         NdCallbackListener<List<OrderStatusInfo>> callback) {
        orderNos = serials;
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
        // These compare arg1 with the requestId field at call time, which sendRequest sets after
        // registration.
        requestHandler.setOnStateListener(new NetHandler.OnStateListener() {

            @Override
            public void onState(int arg1, int arg2) {
                if (arg1 == requestId)
                    verifyCallStack(arg1);
            }
        });
        requestHandler.setOnStartListener(new NetHandler.OnStartListener() {

            @Override
            public void onStart(int arg1, int arg2) {
                if (arg2 != 0) {
                    if (arg1 == requestId) {
                        notifyResult(response, -2, null);
                    }
                }
            }
        });
        requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {

            @Override
            public void onError(int arg1, int arg2, Exception arg3) {
                if (arg1 == requestId && arg2 != 0) {
                    notifyResult(response, -2, null);
                }
            }
        });
    }

    private void verifyCallStack(int callStack) {
        // Read before removeRequest deletes the entry.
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
        // Logging differs by code; codes other than 0 reach the listener with no list.
        switch (errorcode) {
            case 0:
                FileLogger.debug(tag, "success request data!", context);
                deliverStatusList(errorcode);
                break;
            case 2:
                FileLogger.error(tag, "this error code is " + errorcode, context);
                SessionState.loggedIn = false;
                SessionState.sessionId = null;
                notifyResult(response, errorcode, null);
                break;
            default:
                FileLogger.error(tag, "this error code is " + errorcode, context);
                notifyResult(response, errorcode, null);
                break;
        }

    }

    private void deliverStatusList(int errorcode) {
        // A missing or empty OrderStatus array still yields an empty list with code 0, never null.
        List<OrderStatusInfo> statusList = new ArrayList<OrderStatusInfo>();
        JSONArray body = response.getArrayField("OrderStatus");
        if (body != null) {
            if (body.length() > 0) {
                int len = body.length();
                for (int i = 0; i < len; i++) {
                    // optJSONObject gives null for entries that are not objects, and that null
                    // goes straight into OrderStatusInfo.
                    JSONObject json = body.optJSONObject(i);
                    OrderStatusInfo statusInfo = new OrderStatusInfo(json);
                    statusList.add(statusInfo);
                }
            }
        }
        notifyResult(response, errorcode, statusList);
    }

    private void removeRequest() {
        try {
            // Exceptions while detaching are printed and swallowed so processing continues.
            HttpRequestManager.getInstance().detach(requestId, requestHandler);
            pendingRequests.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int sendRequest() {
        ResponseBuffer rb = new ResponseBuffer();

        // The id is written straight to the field here; the listeners compare against it.
        requestId = HttpRequestManager.getInstance().send(
                ServerConfigCache.lookupString(commandId, ServerKind.PAYMENT), buildBody(),
                rb, null, requestHandler, context);
        pendingRequests.put(requestId, rb);

        return requestId;
    }

    private byte[] buildBody() {
        byte[] byts = null;
        RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0,
                commandId, context);
        // Example: orderNos ["A1","B2"] becomes {"OrderNOs":["A1","B2"]} in UTF-8, and a null
        // array gives {} because org.json's put removes the key for null.
        JSONObject object = new JSONObject();
        try {
            object.put("OrderNOs", orderNos);
            byte[] buf = object.toString().getBytes("utf-8");
            byts = buf;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If JSON or encoding fails, a single zero byte is passed so the builder never receives
        // null.
        if (null == byts)
            byts = new byte[1];
        byts = builder.buildBodyPacket(byts);
        return byts;
    }
}
