/*
 * Sends a redemption request with code 801, carrying a code, an Is91 flag and a user id. On status
 * 0 it returns an NdRedeemGoodsInfo built from the caller's inputs plus the reply's GoodsId and
 * GoodsCount. redeemGoods stores the inputs, registerListeners creates a NetHandler when a Looper
 * exists, and sendRequest posts the packet and stores the buffer under the returned task id. The
 * matching state event runs verifyCallStack. Failures before parsing report -1 when there is no
 * handler, -2 on start or error events, and -3 for an empty or invalid reply.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdRedeemGoodsInfo;

import java.util.HashMap;

public class RedeemGoodsRequest extends GuardedRequest {

	private String code;
	private boolean is91;
	private String userId;
	private final short requestCode = 801;
	private int taskId;
	private ResponsePacket2 response;
	private HashMap<Integer, ResponseBuffer> pendingTasks = new HashMap<Integer, ResponseBuffer>();
	private NetHandler netClient;

	/**
	 * Returns the posted task id, or -1 when no handler exists; -1 has then already reached the
	 * callback.
	 */
	public int redeemGoods(String code, boolean is91, String userId, Context context, NdCallbackListener<NdRedeemGoodsInfo> callback) {
		this.code = code;
		this.is91 = is91;
		this.userId = userId;
		this.context = context;
		this.callback = callback;
		registerListeners();
		if(netClient == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerListeners() {
		// A handler is created only on a Looper thread; otherwise -1 is reported and nothing is
		// posted.
		if(Looper.myLooper() != null) {
			netClient = new NetHandler();
		}
		if(netClient != null) {
			netClient.setOnStateListener(new NetHandler.OnStateListener() {
				@Override
				public void onState(int taskId, int arg1) {
					if(taskId == RedeemGoodsRequest.this.taskId) {
						verifyCallStack(taskId);
					}
				}
			});
			netClient.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int taskId, int taskPrio) {
					// Ends with -2 only for the current task and a non-zero taskPrio.
					if (taskPrio != 0 && taskId == RedeemGoodsRequest.this.taskId) {
						notifyResult(response, -2, null);
					}
				}
			});
			netClient.setOnErrorListener(new NetHandler.OnErrorListener() {
				public void onError(int taskId, int arg1, Exception arg2) {
					if(taskId == RedeemGoodsRequest.this.taskId && arg1 != 0) {
						notifyResult(response, -2, null);
					}
				}
			});
		}
		else {
			notifyResult(response, -1, null);
		}
	}
	
	/**
	 * The buffer is fetched before removeTask drops its pendingTasks entry.
	 */
	private void verifyCallStack(int taskId) {
		ResponseBuffer responseBuffer = pendingTasks.get(taskId);
		removeTask();
		if(responseBuffer.getData() == null || responseBuffer.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		response = new ResponsePacket2(responseBuffer.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}
		// Status 0 goes to fillGoods. Code 2 also clears the shared session. Other codes reach the
		// callback with a null result.
		int errorCode = response.getSessionId();
        switch (errorCode) {
        case 0:   //succeed
        	FileLogger.debug(tag, "success request data!", context);
        	fillGoods(errorCode);
        	break;
        case 2:  //session invalid
        	FileLogger.error(tag, "this error code is " + errorCode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
        	notifyResult(response, errorCode, null);
        	break;
        default:
        	FileLogger.error(tag, "this error code is " + errorCode, context);
        	notifyResult(response, errorCode, null);
        }
	}
	
	/**
	 * Code and userId echo the caller's inputs; only GoodsId and GoodsCount come from the reply.
	 */
	private void fillGoods(int errorCode) {
		NdRedeemGoodsInfo entry = new NdRedeemGoodsInfo();
		
		entry.setCode(code);
		
		entry.setUserId(userId);
		
		entry.setGoodsId(response.getStringField("GoodsId"));
		
		// A missing or all-whitespace GoodsCount leaves the count unset. Any other text is passed
		// to Integer.parseInt, so "3" sets 3.
		String goodsCountString = response.getStringField("GoodsCount");
		if(goodsCountString != null && !goodsCountString.trim().equals("".trim())) {
			entry.setGoodsCount(Integer.parseInt(goodsCountString));
		}		
		
		notifyResult(response, errorCode, entry);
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
    	params.putNonNull("Code", code);
    	// The boolean is sent as "1" for true or "0" for false.
    	params.putNonNull("Is91", is91 ? "1" : "0");
        params.putNonNull("UserId", userId);
        return params;
    }
}
