/*
 * Sends one request with code 451 carrying a single command tag. When the reply status is 0, it
 * returns an NdMsgTagResp filled from the reply's ErrorCode and ErrorText. requestTag stores the
 * tag and callback, registerListeners builds a NetHandler on a Looper thread, and sendRequest
 * posts the packet and stores its ResponseBuffer under the returned task id. The state event for
 * that id runs verifyCallStack, which parses the reply and hands status 0 to fillTagResult.
 * fillTagResult may also start a friend background load using the tag's fourth field.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdMsgTagResp;

import java.util.HashMap;

public class MsgTagRequest extends GuardedRequest {

	private String commandTag;
	private final short requestCode = 451;
	private int taskId;
	private ResponsePacket2 response;
	private HashMap<Integer, ResponseBuffer> pendingTasks = new HashMap<Integer, ResponseBuffer>();
	private NetHandler netClient;

	/**
	 * Returns the posted task id, or -1 without posting when no handler exists.
	 */
	public int requestTag(String commandTag, Context context, NdCallbackListener<NdMsgTagResp> callback) {
		this.commandTag = commandTag;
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
		// A handler exists only on a Looper thread; otherwise -1 is reported and nothing is
		// posted.
		if(Looper.myLooper() != null) {
			netClient = new NetHandler();
		}
		if(netClient != null) {
			netClient.setOnStateListener(new NetHandler.OnStateListener() {
				@Override
				public void onState(int taskId, int arg1) {
					if(taskId == MsgTagRequest.this.taskId) {
						verifyCallStack(taskId);
					}
				}
			});
			netClient.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int taskId, int taskPrio) {
					// A start event with a non-zero taskPrio ends the current task with -2.
					if (taskPrio != 0 && taskId == MsgTagRequest.this.taskId) {
						notifyResult(response, -2, null);
					}
				}
			});
			netClient.setOnErrorListener(new NetHandler.OnErrorListener() {
				public void onError(int taskId, int arg1, Exception arg2) {
					if(taskId == MsgTagRequest.this.taskId && arg1 != 0) {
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
	 * Reads the buffer first, because removeTask deletes its map entry.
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
		// Status 0 goes on to fillTagResult. Code 2 also clears the shared session. Every other
		// code reaches the callback with a null result.
		int errorCode = response.getSessionId();
        switch (errorCode) {
        case 0:   //succeed
        	FileLogger.debug(tag, "success request data!", context);
        	fillTagResult(errorCode);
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
	 * Two levels of status are involved: errorCode is the packet status, which is 0 on this path,
	 * while ErrorCode and ErrorText are body fields copied as strings.
	 */
	private void fillTagResult(int errorCode) {		
		String errorC = response.getStringField("ErrorCode");
		String errorT = response.getStringField("ErrorText");
		
		NdMsgTagResp msgResp = new NdMsgTagResp();
		msgResp.setErrorCode(errorC);
		msgResp.setErrorText(errorT);
		// Only a body ErrorCode of exactly "0" allows the background load.
		if(errorC != null && errorC.equals("0")) {			
			// Splits on a literal bar. For example, "101|1|x|abc" passes the checks and posts
			// resId "abc", while "101|0|x|abc" and "101|1|x" start nothing. The second field is
			// trimmed, so "101| 1 |x|abc" also passes.
			String types[] = commandTag.split("\\|");
			if(types != null && types.length >= 4 && types[0].equals("101") && types[1].trim().equals("1")) {
				String resId = types[3];
				
				FriendBgManager.getInstance().postLoad(context, resId);
			}
		}
		
		// The callback gets msgResp whether or not a load was started.
		notifyResult(response, errorCode, msgResp);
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
    	// The command tag is the only parameter sent.
    	params.putNonNull("CommandTag", commandTag);
        return params;
    }
}
