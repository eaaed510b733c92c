/*
 * Asks the server for an application's status and reports the outcome through the inherited
 * notifyResult. sendRequest stores the inputs and registers NetHandler listeners bound to this
 * instance. startRequest then sends the request through HttpRequestManager and records a buffer
 * under the returned request id. When the handler signals a state change for the current id,
 * handleResponse takes that buffer, releases the request, and maps the response's status code to a
 * result with no payload. The requestId field is shared state: each send overwrites it, and
 * callbacks that carry any other id are ignored.
 */
package com.nd.commplatform.internal.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.request.*;

import java.util.HashMap;

public class AppStatusRequest extends GuardedRequest {
	
	/**
	 * Command number used to look up the service URL in ServerConfigCache and to frame the request
	 * body.
	 */
	private final short command = 406;
	
	private NetHandler netHandler;
	
	/**
	 * Maps each id returned by HttpRequestManager.send to the buffer that receives that request's
	 * bytes; releaseRequest removes the entry once the response is handled.
	 */
	private HashMap<Integer, ResponseBuffer> responseBuffers = new HashMap<Integer, ResponseBuffer>();
	/**
	 * Overwritten on every send, so listener callbacks for earlier sends no longer match and are
	 * dropped.
	 */
	private int requestId;// 请求id
	private ResponsePacket2 response;
	
	private int appId;
	
	/**
	 * Returns -1 when no NetHandler could be created; otherwise returns the request id from
	 * HttpRequestManager, while the result itself arrives later through the callback.
	 */
	public int sendRequest(int appId, Context context, NdCallbackListener callback) {
		this.appId = appId;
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
		// A NetHandler is created only on a thread that has a Looper; on other threads a handler
		// left by an earlier call is kept and re-registered, and if there is none the caller gets
		// result -1.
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
				
				if (requestId != AppStatusRequest.this.requestId){//说明有新的请求，上次的请求弃掉
					return;
				}
				
				handleResponse(requestId);
				
			}
		});
		
		netHandler.setOnStartListener(new NetHandler.OnStartListener() {			
			@Override
			public void onStart(int requestId, int state) {
				
				if (state != 0 && requestId == AppStatusRequest.this.requestId){
					//说明状态出错
					notifyResult(response, -2, null);
				}
			}
		});
		
		netHandler.setOnErrorListener(new NetHandler.OnErrorListener() {			
			@Override
			public void onError(int requestId, int state, Exception ex) {
				// Errors reported with state 0 are ignored, and so are errors for stale request
				// ids; any other error yields -2.
				if (requestId != AppStatusRequest.this.requestId || state == 0){
					return;
				}
				
				//说明状态出错
				notifyResult(response, -2, null);
			}
		});
	}
	
	private void handleResponse(int requestId){
		// The buffer is read before releaseRequest removes it from the map, and the release runs
		// on every outcome, including empty or invalid data (-3).
		ResponseBuffer buffer = responseBuffers.get(requestId);
		
		//清除请求的缓存资源
		releaseRequest();
		
		if (buffer.getData() == null || buffer.getData().length == 0){//无效数据
			notifyResult(response, -3, null);
			return;
		}
		
		response = new ResponsePacket2(buffer.getData());
		
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}
		
		// The status code is read from the session-id field: 0 is success, 2 also clears the
		// shared login state, and every other code is logged and passed to the callback as it is.
		int errorcode = response.getSessionId();
		
		switch (errorcode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			notifyResult(response, errorcode, null);
			break;
		case 2:
		{
			FileLogger.error(tag, "this error code is " + errorcode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			notifyResult(response, errorcode, null);
			break;
		}
		// These two codes take exactly the same path as the default branch.
		case 406001:
		case 406002:
			FileLogger.error(tag, "this error code is " + errorcode, context);
			notifyResult(response, errorcode, null);
			break;
		default:
			FileLogger.error(tag, "this error code is " + errorcode, context);
			notifyResult(response, errorcode, null);
			break;
		}
	}
	
	private void releaseRequest() {
		try {
			HttpRequestManager manager = HttpRequestManager.getInstance();
			//清除缓存资源
			manager.detachHandler(requestId, netHandler);
			// Uses the requestId field, which equals the handled id because onState only forwards
			// matching ids; any exception is printed and not rethrown.
			responseBuffers.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 发送请求
	 */
	private int startRequest(){
		
		//1 生成请求buffer
		ResponseBuffer buffer = new ResponseBuffer();
		
		//发送请求
		HttpRequestManager manager = HttpRequestManager.getInstance();
		requestId = manager.send(
				ServerConfigCache.getInstance().lookupString(command, ServiceConfig.urlKey),
				buildRequestBody(), buffer, null, netHandler, context);
		
		// The buffer is registered under the returned id so that handleResponse can find it when
		// the state callback fires.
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
		// The numeric id is sent as text, for example appId 123 becomes "123".
		params.putNonNull("AppId", String.valueOf(this.appId));
		return params;
	}
}
