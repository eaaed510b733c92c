/*
 * Fetches one page of friend records for a friend's uin, using a page index and size passed as
 * plain integers, and returns them as a page list. start saves its inputs, sets up NetHandler
 * listeners, sends the packet and stores its id in requestId so the listeners can ignore other
 * requests. On the state event, verifyCallStack validates the buffered reply and, for code 0,
 * parses FriendList. Unlike the other friend requests, an entry needs six fields and trailing
 * empty fields are kept. Each page list gets a new pagination object built from the stored index
 * and size.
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

/**
 * 带分页支持的查询好友
 */
public class FriendListRequest2 extends GuardedRequest {
    /**
     * Command code for the packet header and the endpoint lookup.
     */
    private final short command = 308;
    private String friendUin;
    /**
     * Defaults to 1 and is replaced only by values above 1.
     */
    private int pageIndex = 1;
    private int pageSize;
    
    private NetHandler requestHandler;
    /**
     * Reply buffers keyed by request id, from sendRequest until removeRequest.
     */
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    /**
     * Current request id, compared by each listener.
     */
    private int requestId;
    /**
     * Parsed reply; null until one is parsed, and passed as-is on the early failure paths.
     */
    private ResponsePacket2 response;
    
    /**
     * Returns the sent request's id, or -1 on a thread without a Looper, after -1 has already
     * reached the callback.
     */
    public int start(final String friendUin, 
            final int pageIndex, final int pageSize,
            final Context context, final NdCallbackListener callback) {
        this.friendUin = friendUin;
        // Index values of 1 or less keep the default, so start(uin, 0, 20, ...) asks for page 1
        // with size 20; pageSize is used as given.
        if (pageIndex > 1) {
            this.pageIndex = pageIndex;
        }
        this.pageSize = pageSize;
        this.context = context;
        this.callback = callback;
        registerListeners();
        if (requestHandler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);
        return sendRequest();
    }
    
    /**
     * A NetHandler is made only on a Looper thread; otherwise -1 is reported immediately with a
     * null result.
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
                        // Any state event for the current id means the reply is ready, whatever
                        // the state value.
                        if (requestId == FriendListRequest2.this.requestId) {
                            verifyCallStack(requestId);
                        }
                    }
                });
        requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
            
            @Override
            public void onStart(int requestId, int state) {
                // State 0 is ignored; any other state on the current id becomes -2 with an empty
                // page list.
                if (state == 0) {
                    return;
                }
                
                if (requestId == FriendListRequest2.this.requestId) {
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
                
                if (requestId == FriendListRequest2.this.requestId) {
                    // 返回结果：网络异常
                    notifyResult(response, -2, createPageList());
                }
            }
        });
    }
    
    /**
     * Gives -3 for an empty buffer or a packet failing isValid, otherwise the packet's code. Code
     * 0 parses, code 2 also clears the session, and any other code returns an empty page list.
     */
    private void verifyCallStack(int requestId) {
        ResponseBuffer buffer = pendingRequests.get(requestId);
        // The buffer is fetched first because this call removes it from the map.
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
            SessionState.loggedIn = false;
            // Code 2 resets the shared login flag and session id.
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
        // Fields per ';'-separated entry are uin, nickname, point, emotion, checksum and online
        // status, in that order.
        NdPageList<NdFriendUserInfo> pageList = createPageList();
        List<NdFriendUserInfo> list = new ArrayList<NdFriendUserInfo>();
        String friendList = response.getStringField("FriendList");
        if (friendList != null) {
            String[] friendStrings = friendList.split(";");
            if (friendStrings != null && friendStrings.length > 0) {
                String[] pairs;
                for (String str : friendStrings) {
                    // A limit of -1 keeps trailing empty fields, so "10,Ann,5,,abc," gives six
                    // fields with an empty status. "10,Ann,5,,abc" gives only five and is skipped
                    // below.
                    pairs = str.split(",", -1);
                    if (pairs.length < 6) {
                        continue;
                    }
                    NdFriendUserInfo uinfo = new NdFriendUserInfo();
                    NdBaseUserInfo ui = new NdBaseUserInfo();
                    ui.setUin(pairs[0]);
                    ui.setNickName(pairs[1]);
                    uinfo.setPoint(pairs[2]);
                    uinfo.setEmotion(pairs[3]);
                    ui.setCheckSum(pairs[4]);
                    uinfo.setBaseUserInfo(ui);
                    // 新增的好友在线状态
                    if (pairs.length >= 5) {
                        String temp = pairs[5];
                        // An empty status, as in the example above, becomes 0.
                        if (temp == null || temp.trim().length() == 0) {
                            temp = "0";
                        }
                        uinfo.setOnlineStatus(Integer.parseInt(temp));
                    }
                    list.add(uinfo);
                }
            }
        }
        pageList.setList(list);
        String temp = response.getStringField("TotalCount");
        // A missing or blank TotalCount becomes 0.
        if (temp == null || temp.trim().equals("".trim())) {
            temp = "0";
        }
        pageList.setTotalCount(Integer.parseInt(temp));
        notifyResult(response, resultCode, pageList);
    }
    
    /**
     * 创建空分页对象
     */
    private NdPageList<NdFriendUserInfo> createPageList() {
        NdPageList<NdFriendUserInfo> pageList = new NdPageList<NdFriendUserInfo>();
        // A new pagination object is built from the stored index and size, so page 1 of size 20 is
        // returned even when the caller asked for page 0.
        NdPagination pagination = new NdPagination();
        pagination.setPageIndex(pageIndex);
        pagination.setPageSize(pageSize);
        pageList.setPagination(pagination);
        return pageList;
    }
    
    /**
     * Cancels the request in HttpRequestManager and drops its buffer, printing and swallowing any
     * exception. It uses the requestId field, which equals the handled id after the listener's
     * check.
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
     * Sends to the endpoint found for the command and service name and stores the buffer under the
     * returned id, which becomes requestId.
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
     * The packet is built from a type byte of 0, the command code and the parameters.
     */
    private byte[] buildRequestBody() {
        RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0,
                (short) command, context);
        HashMap<String, String> parameters = buildParams();
        return builder.buildParamPacket(parameters);
    }
    
    /**
     * The stored page index and size are sent in decimal, so they reflect the default of 1 when
     * start was given 1 or less.
     */
    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        NonNullMap<String, String> params = new NonNullMap<String, String>();
        params.putNonNull("FriendUin", friendUin);
        // 页号
        params.putNonNull("PageNo", String.valueOf(pageIndex));
        // 分页大小
        params.putNonNull("PageSize", String.valueOf(pageSize));
        
        return params;
    }
}
