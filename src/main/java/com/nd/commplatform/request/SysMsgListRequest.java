/*
 * Requests one page of system messages with code 421, sending the page number and size from an
 * NdPagination. It answers with an NdPageList carrying that pagination. requestList stores the
 * inputs, registerListeners creates the NetHandler and its listeners, sendRequest posts the packet
 * and stores the ResponseBuffer under the returned task id, and the matching state event runs
 * verifyCallStack. Once a handler exists, every failure (-2, -3 or a non-zero status) passes an
 * empty page list from buildPageList, so the caller still gets its pagination back. Only the
 * no-handler case passes null.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdBaseAppInfo;
import com.nd.commplatform.entry.NdMsgContent;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdSysMsgInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgListRequest extends GuardedRequest {

	private NdPagination pagination;
	private final short requestCode = 421;
	private int taskId;
	private ResponsePacket2 response;
	private HashMap<Integer, ResponseBuffer> pendingTasks = new HashMap<Integer, ResponseBuffer>();
	private NetHandler netClient;

	/**
	 * Returns the task id, or -1 when no handler exists. pagination must be non-null, because
	 * buildParams reads it while sending.
	 */
	public int requestList(NdPagination pagination, Context context, NdCallbackListener<NdPageList<NdSysMsgInfo>> callback) {
		this.pagination = pagination;
		this.context = context;
		this.callback = callback;
		registerListeners();
		if(netClient == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	/**
	 * A handler is built only on a Looper thread; one left from an earlier call is reused. When
	 * neither exists, -1 is reported with a null result.
	 */
	private void registerListeners() {
		if(Looper.myLooper() != null) {
			netClient = new NetHandler();
		}
		if(netClient != null) {
			netClient.setOnStateListener(new NetHandler.OnStateListener() {
				@Override
				public void onState(int taskId, int arg1) {
					if(taskId == SysMsgListRequest.this.taskId) {
						verifyCallStack(taskId);
					}
				}
			});
			netClient.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int taskId, int taskPrio) {
					if (taskPrio != 0 && taskId == SysMsgListRequest.this.taskId) {
						// A start event with a non-zero taskPrio ends the current task with -2 and
						// an empty page.
						notifyResult(response, -2, buildPageList());
					}
				}
			});
			netClient.setOnErrorListener(new NetHandler.OnErrorListener() {
				public void onError(int taskId, int taskPrio, Exception arg2) {
					if(taskId == SysMsgListRequest.this.taskId && taskPrio != 0) {
						notifyResult(response, -2, buildPageList());
					}
				}
			});
		}
		else {
			notifyResult(response, -1, null);
		}
	}
	
	/**
	 * The buffer is read before removeTask drops its map entry.
	 */
	private void verifyCallStack(int taskId) {
		ResponseBuffer responseBuffer = pendingTasks.get(taskId);
		removeTask();
		if(responseBuffer.getData() == null || responseBuffer.getData().length == 0) {
			notifyResult(response, -3, buildPageList());
			return;
		}
		response = new ResponsePacket2(responseBuffer.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, buildPageList());
			return;
		}
		int errorCode = response.getSessionId();
        switch (errorCode) {
        case 0:   //succeed
        	FileLogger.debug(tag, "success request data!", context);
        	fillList(errorCode);
        	break;
        case 2:  //session invalid
        	FileLogger.error(tag, "this error code is " + errorCode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
        	notifyResult(response, errorCode, buildPageList());
        	break;
        default:
        	FileLogger.error(tag, "this error code is " + errorCode, context);
        	notifyResult(response, errorCode, buildPageList());
        }
	}
	
	/**
	 * Each MsgList entry is parsed inside its own try, so an entry that throws JSONException is
	 * skipped and the remaining entries are still added.
	 */
	private void fillList(int errorCode) {		
		List<NdSysMsgInfo> list = new ArrayList<NdSysMsgInfo>();
		
		JSONArray array = response.getArrayField("MsgList");
		if(array != null && array.length() > 0) {
			for(int i = 0, c = array.length(); i<c; i++) {
				try {
					JSONObject obj = array.getJSONObject(i);
					
					NdSysMsgInfo msgInfo = new NdSysMsgInfo();		
					msgInfo.setMsgId(obj.getString("MsgId"));
					
					NdBaseAppInfo appInfo = new NdBaseAppInfo();
					appInfo.setAppName(obj.getString("Sender"));
					// AppId is read with getInt, so a value that cannot be read as an int throws
					// JSONException and drops that entry.
					appInfo.setAppId(obj.getInt("AppId"));
					appInfo.setCheckSum(obj.getString("CheckSum"));
					msgInfo.setAppInfo(appInfo);
					
					NdMsgContent mc = new NdMsgContent();		
					mc.setContent(obj.getString("Content"));
					msgInfo.setMsgContent(mc);
					
					msgInfo.setSendTime(obj.getString("SendTime"));
					
					// A blank State counts as "0". The status is true for any non-zero number, so
					// "1" gives true and "0" gives false.
					String stateString = obj.getString("State");
					if(stateString == null || stateString.trim().equals("".trim())) {
						stateString = "0";
					}
					msgInfo.setStatus(Integer.parseInt(stateString) != 0);
					
					list.add(msgInfo);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// A missing or blank TotalCount is treated as 0. Otherwise, "25" gives a total of 25
		// however many entries the list holds.
		String totalCountString = response.getStringField("TotalCount");
		if(totalCountString == null || totalCountString.trim().equals("".trim())) {
			totalCountString = "0";
		}
		NdPageList<NdSysMsgInfo> mPageList = buildPageList();
		mPageList.setTotalCount(Integer.parseInt(totalCountString) );
		mPageList.setList(list);
		
		notifyResult(response, errorCode, mPageList);
	}
	
	/**
	 * Returns a new page list on each call, carrying only the request's pagination; its list and
	 * total are left at NdPageList's defaults.
	 */
	private NdPageList<NdSysMsgInfo> buildPageList() {
		NdPageList<NdSysMsgInfo> mPageList = new NdPageList<NdSysMsgInfo>();
		mPageList.setPagination(pagination);
		return mPageList;
	}
	
	private void removeTask() {
		try {
			HttpRequestManager.getInstance().unregister(taskId, netClient);
			pendingTasks.remove(taskId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int sendRequest() {
		ResponseBuffer responseBuffer = new ResponseBuffer();
		taskId = HttpRequestManager.getInstance().post(ServerConfigCache.getInstance().lookupString(requestCode, ServiceConfig.urlKey), buildPacket(), responseBuffer, null, netClient, context);
		pendingTasks.put(taskId, responseBuffer);
		return taskId;
	}
	
    private byte[] buildPacket() {
    	byte[] data = new RequestPacketBuilder((byte)0, requestCode, context).buildParamPacket(buildParams());
        return data;
    }
    
    private HashMap<String, String> buildParams() {     	
    	FileLogger.debug("TAG", "Set request parameters!", context);
    	NonNullMap<String, String> params = new NonNullMap<String, String>();
    	// PageNo comes from getPageIndex and PageSize from getPageSize.
    	params.putNonNull("PageNo", String.valueOf(pagination.getPageIndex()));
    	params.putNonNull("PageSize", String.valueOf(pagination.getPageSize()));
        return params;
    }
}
