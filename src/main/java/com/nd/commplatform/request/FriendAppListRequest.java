/*
 * Fetches one page of apps tied to a friend's uin and delivers them to a callback as a page list
 * of app records. start stores its arguments, attaches state, start and error listeners to a
 * NetHandler, then sends the packet and keeps its id in requestId to filter events. On the state
 * event, verifyCallStack reads the buffered reply, rejects empty or invalid packets with -3, and
 * parses the AppList JSON array when the packet's code is 0. Other codes come back with an empty
 * page list, and code 2 also clears the shared session.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdBaseAppInfo;
import com.nd.commplatform.entry.NdFriendAppInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendAppListRequest extends GuardedRequest {
    private NetHandler requestHandler;
    /**
     * Command code used for the packet header and for the endpoint lookup.
     */
    private final short command = 331;
    private String friendUin;
    private NdPagination pagination;
    /**
     * Reply buffers keyed by request id, filled by sendRequest and emptied by removeRequest.
     */
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
    /**
     * Id of the current send, checked by each listener before acting.
     */
    private int requestId;
    /**
     * Parsed reply; null until a reply is parsed, and passed as-is to notifyResult on the early
     * failure paths.
     */
    private ResponsePacket2 response;
    private int reserved;
    
    /**
     * Returns the sent request's id, or -1 when the thread has no Looper; the callback has then
     * already received -1.
     */
    public int start(final String friendUin, final NdPagination pagination,
            final Context context, final NdCallbackListener callback) {
        this.friendUin = friendUin;
        this.pagination = pagination;
        this.context = context;
        this.callback = callback;
        registerListeners();
        // A missing handler means the reply could not be delivered, so nothing is sent.
        if (requestHandler == null) {
            return -1;
        }
        FileLogger.debug(tag, "begin request data!", context);
        return sendRequest();
    }
    
    /**
     * The handler exists only on a Looper thread; otherwise -1 with no result is reported straight
     * away.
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
                        // Any state event on the current id triggers reply processing, whatever
                        // the state value.
                        if (requestId == FriendAppListRequest.this.requestId) {
                            verifyCallStack(requestId);
                        }
                    }
                });
        requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
            
            @Override
            public void onStart(int requestId, int state) {
                // State 0 is skipped; any other state on the current id yields -2 and an empty
                // page list.
                if (state == 0) {
                    return;
                }
                
                if (requestId == FriendAppListRequest.this.requestId) {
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
                
                if (requestId == FriendAppListRequest.this.requestId) {
                    // 返回结果：网络异常
                    notifyResult(response, -2, createPageList());
                }
            }
        });
    }
    
    /**
     * Code -3 covers an empty buffer or a packet failing isValid; otherwise the packet's own code
     * is used. Code 0 parses apps, code 2 also resets SessionState, and any other code returns an
     * empty page list.
     */
    private void verifyCallStack(int requestId) {
        ResponseBuffer buffer = pendingRequests.get(requestId);
        // The buffer is taken before this call because it removes the buffer from the map.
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
            parseAppList(resultCode);
            break;
        case 2:
            FileLogger.error(tag, "this error code is " + resultCode, context);
            // Code 2 clears the login flag and session id shared through SessionState.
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
    
    private void parseAppList(int resultCode) {
        // Each AppList element is an object with Id, Name, CheckSum, Desc, Grade and Opinion.
        // getString throws JSONException when a key is missing, and that element is then dropped
        // by the catch below while the loop goes on.
        List<NdFriendAppInfo> list = new ArrayList<NdFriendAppInfo>();
        JSONArray array = response.getArrayField("AppList");
        if ((array != null) && (array.length() > 0)) {
            JSONObject appObj;
            String temp;
            int count = array.length();
            for (int i = 0; i < count; i++) {
                try {
                    appObj = array.getJSONObject(i);
                    NdFriendAppInfo fai = new NdFriendAppInfo();
                    NdBaseAppInfo bai = new NdBaseAppInfo();
                    temp = appObj.getString("Id");
                    // A blank Id becomes 0 before parsing.
                    if (temp == null || temp.trim().equals("".trim())) {
                        temp = "0";
                    }
                    bai.setAppId(Integer.parseInt(temp));
                    bai.setAppName(appObj.getString("Name"));
                    bai.setCheckSum(appObj.getString("CheckSum"));
                    fai.setAppInfo(bai);
                    // 游戏评语
                    fai.setDesc(appObj.getString("Desc"));
                    // 游戏评分
                    temp = appObj.getString("Grade");
                    // A blank Grade becomes 0, e.g. "" gives grade 0 and "4" gives grade 4.
                    if (temp == null || temp.trim().equals("".trim())) {
                        temp = "0";
                    }
                    fai.setGrade(Integer.parseInt(temp));
                    // 推荐语
                    temp = appObj.getString("Opinion");
                    // org.json returns a JSON null as the text "null", so that text is turned back
                    // into a real null here.
                    if (temp != null && temp.equals("null")) {
                        temp = null;
                    }
                    fai.setOpinion(temp);
                    
                    list.add(fai);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String temp = response.getStringField("TotalCount");
        // A missing or blank TotalCount counts as 0.
        if (temp == null || temp.trim().equals("".trim())) {
            temp = "0";
        }
        // The page list is reported even if the array was missing, empty or every element failed.
        NdPageList<NdFriendAppInfo> pageList = createPageList();
        pageList.setList(list);
        pageList.setTotalCount(Integer.parseInt(temp));
        notifyResult(response, resultCode, pageList);
    }
    
    /**
     * 创建空分页对象
     */
    private NdPageList<NdFriendAppInfo> createPageList() {
        // Every result, success or failure, carries the pagination given to start.
        NdPageList<NdFriendAppInfo> pageList = new NdPageList<NdFriendAppInfo>();
        pageList.setPagination(pagination);
        return pageList;
    }
    
    /**
     * Cancels the request in HttpRequestManager and drops its buffer, printing and swallowing any
     * exception. It relies on the requestId field, which equals the id being handled after the
     * listener's check.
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
     * Sends to the URL found for the command and service name, then stores the new buffer under
     * the returned id, which also becomes requestId.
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
     * The packet is made from a type byte of 0, the command code and the parameters.
     */
    private byte[] buildRequestBody() {
        RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0,
                (short) command, context);
        HashMap<String, String> parameters = buildParams();
        return builder.buildParamPacket(parameters);
    }
    
    /**
     * The friend's uin is sent with the page number and size as decimal strings, e.g. page 3 of
     * size 15 gives PageNo "3" and PageSize "15".
     */
    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", context);
        NonNullMap<String, String> params = new NonNullMap<String, String>();
        
        params.putNonNull("FriendUin", friendUin);
        // 页号
        params.putNonNull("PageNo",
                String.valueOf(pagination.getPageIndex()));
        // 分页大小
        params.putNonNull("PageSize",
                String.valueOf(pagination.getPageSize()));
        
        return params;
    }
}
