/*
 * Fetches the on/off switches of modules for an app id and hands them to notifyResult as a list.
 * execute stores the app id, context and callback, registerListeners creates a NetHandler only on
 * a thread with a Looper, and sendRequest posts a command 53 packet whose only parameter is AppId.
 * The state event for the current request id runs verifyCallStack, which validates the reply and
 * on status 0 lets parseModuleList turn the ModuleList JSON array into NdModuleSwitchInfo objects.
 * Status 2 marks the session logged out, and other statuses, start events with a nonzero total and
 * nonzero errors are reported without data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdModuleSwitchInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch module switch settings
 * 
 */
public class GetModuleSwitchRequest extends GuardedRequest {

    /**
     * Used both as the URL lookup key and as the command in the packet header.
     */
    private final short cmdCode = 53;
    /**
     * Sent as its decimal string, so 1001 becomes "1001".
     */
    private int appId = 0;
    
    /**
     * Response buffers keyed by request id, removed once that id's state event is handled.
     */
    private HashMap<Integer, ResponseBuffer> requests = new HashMap<Integer, ResponseBuffer>();
    private int requestId;

    /**
     * Null when no Looper was present, which makes execute return -1.
     */
    private NetHandler handler;
    private ResponsePacket2 response;

    public int execute(int appId, Context context,
            NdCallbackListener<List<NdModuleSwitchInfo>> callback) {
        this.appId = appId;
        this.context = context;
        this.callback = callback;
        registerListeners();
        // Nothing is sent; -1 was already passed to notifyResult.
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
        // The status comes from getSessionId: 0 is success, 2 clears the login state, and anything
        // else is passed on unchanged.
        int errorCode = response.getSessionId();
        switch (errorCode) {
        case 0:
            FileLogger.debug(tag, "success request data!", context);
            // The success result is sent from parseModuleList, not here.
            parseModuleList(errorCode);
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

    private void parseModuleList(int errorCode) {
        // Stays null when ModuleList is missing or empty, so the callback then gets null rather
        // than an empty list.
        List<NdModuleSwitchInfo> retList = null;
        JSONArray moduleList = response.getArrayField("ModuleList");
        if (null != moduleList && 0 < moduleList.length()) {
            retList = new ArrayList<NdModuleSwitchInfo>();
            int len = moduleList.length();
            // An element that fails to parse is skipped and the rest are still added; three
            // elements where the second lacks IsEnable give a list of two.
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject obj = moduleList.getJSONObject(i);
                    NdModuleSwitchInfo moduleInfo = new NdModuleSwitchInfo();
                    moduleInfo.setMoudleId(obj.getInt("ModuleId"));
                    // Only IsEnable equal to 1 counts as enabled; 0 or any other number means
                    // disabled.
                    moduleInfo.setEnable(obj.getInt("IsEnable") == 1);
                    retList.add(moduleInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Always called with status 0, whether or not any module was parsed.
        notifyResult(response, errorCode, retList);
    }

    private void removeRequest() {
        try {
            HttpRequestManager manager = HttpRequestManager.getInstance();
            // The handler is detached before the map entry is removed; any exception is printed
            // and swallowed.
            manager.detachHandler(requestId, handler);
            requests.remove(requestId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int sendRequest() {
        ResponseBuffer respBuf = new ResponseBuffer();

        HttpRequestManager manager = HttpRequestManager.getInstance();
        // URL for command 53 under ServiceConfig.urlKey.
        requestId = manager.send(ServerConfigCache.getInstance()
                .lookupString(cmdCode, ServiceConfig.urlKey),
                buildRequestBody(), respBuf, null, handler, context);
        requests.put(requestId, respBuf);

        return requestId;
    }

    private byte[] buildRequestBody() {
        // Header byte 0 with command 53.
        RequestPacketBuilder builder = new RequestPacketBuilder(
                (byte) 0, cmdCode, context);
        return builder.buildParamPacket(buildParams());
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        NonNullMap params = new NonNullMap<String, String>();
        // The single request parameter.
        params.putNonNull("AppId", String.valueOf(appId));
        return params;
    }

}
