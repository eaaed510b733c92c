/*
 * Fetches the category list for one app id and passes it to a callback. requestCateList stores the
 * context, callback and app id. registerListeners then creates a NetHandler and attaches three
 * listeners, each of which ignores events for any id other than requestId. sendRequest submits the
 * packet and keeps a ResponseBuffer in pendingResponses under the returned id. When the state
 * listener fires, verifyCallStack takes that buffer, detaches the handler, checks the reply and,
 * on status 0, lets parseCateList turn the JSON array into NdCateInfo objects, with local failures
 * reported through notifyResult as -1, -2 or -3.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdCateInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CateListRequest extends GuardedRequest {
	
	/**
	 * Command code used in two places, the URL lookup in sendRequest and the packet header in
	 * buildRequestBody, so both always refer to the same command.
	 */
	private final short cmdCode = 0x259;
	private int appId;
	private NetHandler requestHelper;
	/**
	 * Maps a submitted request id to the buffer the transport fills. sendRequest adds the entry
	 * and removePending deletes it once the state event arrives.
	 */
	private HashMap<Integer, ResponseBuffer> pendingResponses = new HashMap<Integer, ResponseBuffer>();
	/**
	 * Id of the latest submission. Every listener compares incoming ids against it before acting.
	 */
	private int requestId;
	
	/**
	 * Stays null until verifyCallStack parses a reply, so failures reported earlier pass a null
	 * response.
	 */
	private ResponsePacket2 response;
	
	/**
	 * Returns -1 without sending when no handler could be built, and otherwise the id from
	 * submitRequest. The context and callback are stored before registerListeners because it may
	 * report the -1 failure at once.
	 */
	public int requestCateList(int appId,
										Context context,
										NdCallbackListener<List<NdCateInfo>> callback) {
		
		this.context = context;
		this.callback = callback;
		this.appId = appId;
		
		registerListeners();
		if (requestHelper == null) {
			return -1;
		}
		
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}
	
	private void registerListeners() {
		// NetHandler is only built on a thread with a Looper. Without one, requestHelper stays
		// null and the caller gets -1 and nothing is sent.
		if (Looper.myLooper() != null) {
			requestHelper = new NetHandler();
		}
		if (requestHelper == null) {
			notifyResult(response, -1, null);
			return;
		}
		
		// A state event for the current request means the reply buffer is ready to read. The state
		// value itself is not inspected.
		requestHelper.setOnStateListener(new NetHandler.OnStateListener() {
			
			@Override
			public void onState(int reqId, int state) {
				if (reqId == requestId) {
					verifyCallStack(reqId);
				}
				
			}
		});
		
		requestHelper.setOnStartListener(new NetHandler.OnStartListener() {
			
			@Override
			public void onStart(int reqId, int startSize) {
				// A nonzero start size on the current request is reported as failure -2. A start
				// size of zero does nothing.
				if (startSize != 0) {
					if (reqId == requestId) {
						notifyResult(response, -2, null);
					}
				}

			}
		});
		
		requestHelper.setOnErrorListener(new NetHandler.OnErrorListener() {
			
			@Override
			public void onError(int reqId, int state, Exception e) {
				// Error events with state 0 are ignored. Any other state for the current request
				// is reported as -2.
				if (reqId == requestId && state != 0) {
					notifyResult(response, -2, null);
				}				
			}
		});
		
	}
	
	/**
	 * The buffer is fetched before removePending deletes its map entry, so this order matters. An
	 * empty or invalid reply gives -3, and otherwise the status decides: 0 goes to parseCateList,
	 * while another value such as 5 is passed on with a null list.
	 */
	private void verifyCallStack(int reqId) {
		final ResponseBuffer buffer = pendingResponses.get(reqId);
		removePending();
		
		if (buffer.getData() == null || buffer.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}		
		
		response = new ResponsePacket2(buffer.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}
		
		// The packet's session id field is used as the server status code.
		int errorCode = response.getSessionId(); 
		switch (errorCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);	
			parseCateList(errorCode);
			break; 
		case 2:
			FileLogger.error(tag, "this error code is " + errorCode, context);
			// error code 2 clears the cached session state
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
	
	/**
	 * The list stays null when CateList is missing or empty, so the caller then gets null rather
	 * than an empty list. An element that fails getJSONObject is skipped with a stack trace.
	 * CateId may stay null, but a CateName that is absent or the text "null" becomes an empty
	 * string.
	 */
	private void parseCateList(int errorCode) {
		List<NdCateInfo> list = null;
		JSONArray jsonCateList = response.getArrayField("CateList");
		if (jsonCateList != null && jsonCateList.length() > 0) {
			list = new ArrayList<NdCateInfo>();
			int length = jsonCateList.length();
			for (int i = 0; i < length; i++) {
				try {
					JSONObject jsonCate = jsonCateList.getJSONObject(i);
					
					NdCateInfo cateInfo = new NdCateInfo();
					cateInfo.setCateId(jsonCate.optString("CateId", null));
					String cateName = jsonCate.optString("CateName", null);
					if (cateName == null || cateName.trim().equals("null")) {
						cateName = "";
					}
					cateInfo.setCateName(cateName);
					
					list.add(cateInfo);					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		notifyResult(response, errorCode, list);		
	}
	
	/**
	 * Any exception from detaching or removing is printed and swallowed, so result handling
	 * continues after it.
	 */
	private void removePending() {
		try {
			HttpRequestManager.getInstance().detachHandler(requestId,
					requestHelper);
			pendingResponses.remove(Integer.valueOf(requestId)); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * The buffer can only be registered after submitRequest returns, because the id is not known
	 * before then.
	 */
	private int sendRequest() {
		ResponseBuffer buffer = new ResponseBuffer();
		requestId = HttpRequestManager.getInstance().submitRequest(
                ServerConfigCache.getInstance().getRequestUrl(cmdCode,
                        ServiceConfig.baseUrl),
				buildRequestBody(), buffer, null, requestHelper, context);
		pendingResponses.put(Integer.valueOf(requestId), buffer);
		return this.requestId;
	}
	
	private byte[] buildRequestBody() {
		// Uses header byte 0, the same as the list and balance requests. The purchase and use
		// requests pass 2.
		return new RequestPacketBuilder((byte) 0, cmdCode, context).buildBodyPacket(buildParams()); 
	}
	
	/**
	 * Sends only AppId, as decimal text; for example, 1001 becomes "1001".
	 */
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("AppId", String.valueOf(appId));
		
		return params;
	}
}
