/*
 * Fetches one page of messages exchanged with a friend and delivers them as an NdPageList of
 * NdTinyMsgInfo. sendRequest records the friend uin and pagination, then installs NetHandler
 * listeners. startRequest sends the request through HttpRequestManager and maps the returned id to
 * its response buffer. A matching state callback runs handleResponse, which releases the request,
 * validates the packet and branches on its status code. Success is parsed by notifySuccess; every
 * failure path still returns an empty page list that carries the caller's pagination, so the
 * callback always receives paging context.
 */
package com.nd.commplatform.internal.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.request.*;
import com.nd.commplatform.entry.NdMsgContent;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdTinyMsgInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendMessageListRequest extends GuardedRequest {
	/**
	 * Selects the service URL from ServerConfigCache and is written into the packet header by
	 * RequestPacketBuilder.
	 */
	private final short command = 413;
	
	private NetHandler netHandler;
	
	private HashMap<Integer, ResponseBuffer> responseBuffers = new HashMap<Integer, ResponseBuffer>();
	/**
	 * Each send overwrites this id, and the listeners compare incoming ids against it so that only
	 * the newest request's events are processed.
	 */
	private int requestId;// 请求id
	private ResponsePacket2 response;
	
	
	private String friendUin;
	private NdPagination pagination;
	
	/**
	 * Returns -1 when no NetHandler is available, after the callback has already been told -1 by
	 * setupListeners; otherwise returns the id from HttpRequestManager.
	 */
	public int sendRequest(String friendUin, NdPagination pagination, Context context, NdCallbackListener callback) {
		this.friendUin = friendUin;
		this.pagination = pagination;
		this.context = context;
		this.callback = callback;
		
		setupListeners();
		if (netHandler == null){
			return -1;
		}
		
		FileLogger.debug(tag, "begin request data!", context);
		
		return startRequest();
	}
	
	private void setupListeners(){
		// A handler needs the current thread's Looper; without one, an earlier handler is reused
		// if it exists, and otherwise the request fails immediately.
		if (Looper.myLooper() != null){
			netHandler = new NetHandler();
		}
		
		if (netHandler == null){
			notifyResult(response, -1, null);
			return;
		}
		
		netHandler.setOnStateListener(new NetHandler.OnStateListener() {			
			@Override
			public void onState(int requestId, int state) {
				if (requestId != FriendMessageListRequest.this.requestId){
					return;
				}
				
				handleResponse(requestId);
				
			}
		});
		
		netHandler.setOnStartListener(new NetHandler.OnStartListener() {			
			@Override
			public void onStart(int requestId, int state) {
				if (state != 0 && requestId == FriendMessageListRequest.this.requestId){
					notifyResult(response, -2, createPageList());
				}
			}
		});
		
		netHandler.setOnErrorListener(new NetHandler.OnErrorListener() {			
			@Override
			public void onError(int requestId, int state, Exception ex) {
				// Error events with state 0 or a stale id are ignored; the rest fail the request
				// with -2.
				if (requestId != FriendMessageListRequest.this.requestId || state == 0){
					return;
				}
				notifyResult(response, -2, createPageList());	
			}
		});
	}
	
	private void handleResponse(int requestId){
		// releaseRequest runs right after the lookup, so the handler is detached and the buffer
		// entry dropped before the data is inspected, whatever the result.
		ResponseBuffer buffer = responseBuffers.get(requestId);
		
		// 释放请求的缓存资源
		releaseRequest();
		
		if (buffer.getData() == null || buffer.getData().length == 0){
			notifyResult(response, -3, createPageList());
			return;
		}
		
		response = new ResponsePacket2(buffer.getData());
		
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, createPageList());
			return;
		}
		
		// 0 goes to notifySuccess, 2 also resets SessionState.loggedIn and sessionId, and other
		// codes are logged and forwarded with an empty page list.
		int errorcode = response.getSessionId();
		
		switch (errorcode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			notifySuccess(errorcode);
			break;
		case 2:
		{
			FileLogger.error(tag, "this error code is " + errorcode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			notifyResult(response, errorcode, createPageList());
			break;
		}
			
		default:
			FileLogger.error(tag, "this error code is " + errorcode, context);
			notifyResult(response, errorcode, createPageList());
			break;
		}
	}
	
	private void notifySuccess(int errorcode) {
		List<NdTinyMsgInfo> tinyMsgInfos = new ArrayList<NdTinyMsgInfo>();
		
		JSONArray msgListArray = response.getArrayField("MsgList");
		if (msgListArray != null && msgListArray.length() > 0){
			for (int i = 0, size = msgListArray.length(); i < size; i++) {
				// A JSONException in one entry drops only that entry; the loop continues with the
				// next index.
				try {
					JSONObject msgInfoObj = msgListArray.getJSONObject(i);
					
					NdTinyMsgInfo tinyMsgInfo = new NdTinyMsgInfo();
					tinyMsgInfo.setMsgId(msgInfoObj.getString("MsgId"));
					// Unlike the dynamic-message request, the sender uin is read from each entry
					// rather than taken from the request.
					tinyMsgInfo.setUin(msgInfoObj.getString("Uin"));
					
					NdMsgContent ndMsgContent = new NdMsgContent();
					ndMsgContent.setContent(msgInfoObj.getString("Content"));
					tinyMsgInfo.setMsgContent(ndMsgContent);
					
					tinyMsgInfo.setSendTime(msgInfoObj.getString("SendTime"));
					
					tinyMsgInfos.add(tinyMsgInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		String totalCountText = response.getStringField("TotalCount");
		// A null or whitespace-only TotalCount is read as "0"; a value such as "15" gives
		// totalCount 15.
		if (totalCountText == null || totalCountText.trim().equals("".trim())){
			totalCountText = "0";
		}
		
		NdPageList<NdTinyMsgInfo> pageList = createPageList();
		pageList.setList(tinyMsgInfos);
		// Text that is neither blank nor numeric throws NumberFormatException out of
		// notifySuccess.
		int totalCount = Integer.parseInt(totalCountText);
		pageList.setTotalCount(totalCount);
		
		notifyResult(response, errorcode, pageList);
		
	}
	
	
	/**
	 * Creates the result container with the stored pagination; the error paths reuse it so that
	 * their payload is non-null.
	 */
	private NdPageList<NdTinyMsgInfo> createPageList() {
		NdPageList<NdTinyMsgInfo> pageList = new NdPageList<NdTinyMsgInfo>();
		pageList.setPagination(pagination);
		return pageList;
	}
	

	private void releaseRequest() {
		try {
			HttpRequestManager manager = HttpRequestManager.getInstance();
			// 清除缓存资源
			manager.detachHandler(requestId, netHandler);
			responseBuffers.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 发送请求
	 */
	private int startRequest(){
		ResponseBuffer buffer = new ResponseBuffer();
		
		HttpRequestManager manager = HttpRequestManager.getInstance();
		// The buffer passed here is filled by the manager and looked up again by this same id in
		// handleResponse.
		requestId = manager.send(
				ServerConfigCache.getInstance().lookupString(command, ServiceConfig.urlKey),
				buildRequestBody(), buffer, null, netHandler, context);
		
		responseBuffers.put(requestId, buffer);
		return requestId;
	}
	
	private  byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0, command, context);
		return builder.buildParamPacket(buildParams());
	}
	
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap params = new NonNullMap();
		params.putNonNull("FriendUin", friendUin);
		// PageNo and PageSize come from the stored pagination, so sendRequest must receive a
		// non-null pagination before these calls dereference it.
		params.putNonNull("PageNo", String.valueOf(pagination.getPageIndex()));
		params.putNonNull("PageSize", String.valueOf(pagination.getPageSize()));
		return params;
	}
}
