/*
 * Requests one page of friend records for a numeric app id and delivers them to a callback as a
 * page list. start saves its inputs and wires a NetHandler's state, start and error listeners. It
 * then sends a packet and records the returned id as requestId, which all three listeners use to
 * ignore other requests. On the state event, verifyCallStack pulls the reply from the pending
 * buffer, validates it and either parses the friends or reports the packet's code. Every page
 * list, including the empty ones for failures, carries the pagination passed to start.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdBaseUserInfo;
import com.nd.commplatform.entry.NdFriendUserInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppIdFriendListRequest extends GuardedRequest {
    private NetHandler requestHandler;
    /**
     * Command code used both for the packet header and for finding the endpoint in
     * ServerConfigCache.
     */
    private final short command = 333;
    private int appId;
    private NdPagination pagination;
    /**
     * Buffers for replies, keyed by request id; an entry lives from sendRequest until
     * removeRequest.
     */
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    /**
     * Current request id; events carrying any other id are ignored by the listeners.
     */
    private int requestId;
    /**
     * Holds the parsed reply, null until one has been parsed; early failures hand its current
     * value to notifyResult.
     */
    private ResponsePacket2 response;
    
    /**
     * Gives back the id of the sent request, or -1 if this thread has no Looper, after the
     * callback has already received -1.
     */
    public int start(final int appId, final NdPagination pagination,
            final Context context,
            final NdCallbackListener<NdPageList<NdFriendUserInfo>> callback) {
        this.appId = appId;
        this.pagination = pagination;
        this.context = context;
        this.callback = callback;
        registerListeners();
        // No handler means no way to receive the reply, so sending is skipped.
        if (requestHandler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);
        return sendRequest();
    }
    
    /**
     * NetHandler is created only when the current thread has a Looper; otherwise code -1 is
     * reported immediately with a null result.
     */
    private void registerListeners() {
        if (Looper.myLooper() != null) {
            requestHandler = new NetHandler();
        }
        if (requestHandler == null) {
            notifyResult(response, -1, null);
            return;
        }
        requestHandler
                .setOnStateListener(new NetHandler.OnStateListener() {
                    
                    @Override
                    public void onState(int requestId, int state) {
                        // A state event for the current id is treated as the reply being ready,
                        // regardless of the state value.
                        if (requestId == AppIdFriendListRequest.this.requestId) {
                            verifyCallStack(requestId);
                        }
                    }
                });
        requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
            
            @Override
            public void onStart(int requestId, int state) {
                // A zero state is ignored; any other state on the current id becomes code -2 with
                // an empty page list.
                if (state == 0) {
                    return;
                }
                
                if (requestId == AppIdFriendListRequest.this.requestId) {
                    // 返回结果：网络异常
                    notifyResult(response, -2, createPageList());
                }
            }
        });
        requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
            
            @Override
            public void onError(int requestId, int state, Exception e) {
                // 不是异常状态
                if (state == 0) {
                    return;
                }
                
                if (requestId == AppIdFriendListRequest.this.requestId) {
                    // 返回结果：网络异常
                    notifyResult(response, -2, createPageList());
                }
            }
        });
    }
    
    /**
     * Reports -3 when the buffer has no bytes or the packet is not valid, otherwise the code read
     * from the packet. Code 0 parses the friend list, code 2 also logs the session out, and any
     * other code is returned with an empty page list.
     */
    private void verifyCallStack(int requestId) {
        ResponseBuffer buffer = pendingRequests.get(requestId);
        // The buffer must be read from the map first because this call removes it.
        removeRequest();
        byte[] data = buffer.getData();
        if ((data == null) || (data.length == 0)) {
            // 无返回数据
            notifyResult(response, -3, createPageList());
            return;
        }
        response = new ResponsePacket2(buffer.getData());
        if (!response.isValid()) {
            FileLogger.error(tag, "Invalid data!", context);
            // 返回数据的格式错误
            notifyResult(response, -3, createPageList());
            return;
        }
        int resultCode = response.getSessionId();
        switch (resultCode) {
        case 0:
            FileLogger.debug(tag, "success request data!", context);
            parseFriendList(resultCode);
            break;
        case 2:
            FileLogger.error(tag, "this error code is " + resultCode, context);
            // Code 2 resets the shared login flag and session id in SessionState.
            SessionState.loggedIn = false;
            SessionState.sessionId = null;
            notifyResult(response, resultCode, createPageList());
            break;
        default:
            FileLogger.error(tag, "this error code is " + resultCode, context);
            notifyResult(response, resultCode, createPageList());
            break;
        }
    }
    
    /**
     * 解析好友列表
     */
    private void parseFriendList(int resultCode) {
        // FriendList holds ';'-separated entries of ','-separated fields: uin, nickname, point,
        // emotion, checksum, and an optional online status in position 5.
        List<NdFriendUserInfo> list = new ArrayList<NdFriendUserInfo>();
        String friendList = response.getStringField("FriendList");
        if (friendList != null) {
            String[] friendStrings = friendList.split(";");
            if (friendStrings != null && friendStrings.length > 0) {
                String[] pairs;
                for (String str : friendStrings) {
                    pairs = str.split(",");
                    // split(",") with no limit discards trailing empty fields, so "7,Bob,3,,xyz,"
                    // yields five fields without a status. An empty FriendList produces one empty
                    // entry, which is skipped, giving an empty list.
                    if (pairs.length < 5) {
                        continue;
                    }
                    NdFriendUserInfo uinfo = new NdFriendUserInfo();
                    NdBaseUserInfo ui = new NdBaseUserInfo();
                    ui.setUin(pairs[0]);
                    ui.setNickName(pairs[1]);
                    ui.setCheckSum(pairs[4]);
                    uinfo.setBaseUserInfo(ui);
                    uinfo.setPoint(pairs[2]);
                    uinfo.setEmotion(pairs[3]);
                    // 新增的好友在线状态
                    if (pairs.length > 5) {
                        String temp = pairs[5];
                        // An empty or whitespace status is read as 0.
                        if (temp == null || temp.trim().length() == 0) {
                            temp = "0";
                        }
                        uinfo.setOnlineStatus(Integer.parseInt(temp));
                    }
                    list.add(uinfo);
                }
            }
        }
        String temp = response.getStringField("TotalCount");
        // TotalCount falls back to 0 when absent or blank.
        if (temp == null || temp.trim().equals("".trim())) {
            temp = "0";
        }
        // The list is reported even when no entry had enough fields.
        NdPageList<NdFriendUserInfo> pageList = createPageList();
        pageList.setList(list);
        pageList.setTotalCount(Integer.parseInt(temp));
        notifyResult(response, resultCode, pageList);
    }
    
    /**
     * 创建空分页对象
     */
    private NdPageList<NdFriendUserInfo> createPageList() {
        // Attaches the pagination passed to start, so failure results still identify the requested
        // page.
        NdPageList<NdFriendUserInfo> pageList = new NdPageList<NdFriendUserInfo>();
        pageList.setPagination(pagination);
        return pageList;
    }
    
    /**
     * Cancels the request in HttpRequestManager and forgets its buffer, printing and swallowing
     * any exception so processing of the reply continues. It uses the requestId field, which
     * matches the handled id because of the listener's check.
     */
    private void removeRequest() {
        try {
            HttpRequestManager.getInstance().cancel(requestId, requestHandler);
            pendingRequests.remove(requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The endpoint is looked up from the command and service name; the id returned by send becomes
     * requestId and keys the buffer.
     */
    private int sendRequest() {
        ResponseBuffer buffer = new ResponseBuffer();
        requestId = HttpRequestManager.getInstance().send(ServerConfigCache
                .getInstance().lookupString(command, ServiceConfig.serviceName),
                buildRequestBody(), buffer, null, requestHandler, context);
        pendingRequests.put(requestId, buffer);
        return requestId;
    }
    
    /**
     * The packet consists of a type byte of 0, the command code and the parameter map.
     */
    private byte[] buildRequestBody() {
        RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0,
                (short) command, context);
        HashMap<String, String> parameters = buildParams();
        return builder.buildParamPacket(parameters);
    }
    
    /**
     * AppId is sent in decimal, as are page number and size; for example, appId 1005 with page 1
     * of size 10 gives "1005", "1", "10".
     */
    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        NonNullMap<String, String> params = new NonNullMap<String, String>();
        params.putNonNull("AppId", String.valueOf(appId));
        // 页号
        params.putNonNull("PageNo",
                String.valueOf(pagination.getPageIndex()));
        // 分页大小
        params.putNonNull("PageSize",
                String.valueOf(pagination.getPageSize()));
        
        return params;
    }
}
