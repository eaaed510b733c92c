/*
 * Fetches one system message by id with request code 422. On status 0 it returns an
 * NdDetailSysMsgInfo holding the reply's MsgId, Title and Content. requestDetail stores the
 * inputs, registerListeners makes a NetHandler on a Looper thread, and sendRequest posts the
 * packet and keeps its ResponseBuffer in pendingTasks under the returned id. The state event for
 * that id runs verifyCallStack, which removes the task, checks the reply, and either calls
 * fillDetail or passes the status on with a null result.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdDetailSysMsgInfo;
import com.nd.commplatform.entry.NdMsgContent;

import java.util.HashMap;

public class SysMsgDetailRequest extends GuardedRequest {

	private String msgId;
	private final short requestCode = 422;
	private int taskId;
	private ResponsePacket2 response;
	private HashMap<Integer, ResponseBuffer> pendingTasks = new HashMap<Integer, ResponseBuffer>();
	private NetHandler netClient;

	/**
	 * Returns the task id from post, or -1 when no handler was created.
	 */
	public int requestDetail(String msgId, Context context, NdCallbackListener<NdDetailSysMsgInfo> callback) {
		this.msgId = msgId;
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
		// Without a Looper no handler exists, so -1 is reported right away and nothing is
		// posted.
		if(Looper.myLooper() != null) {
			netClient = new NetHandler();
		}
		if(netClient != null) {
			netClient.setOnStateListener(new NetHandler.OnStateListener() {
				@Override
				public void onState(int taskId, int arg1) {
					if(taskId == SysMsgDetailRequest.this.taskId) {
						verifyCallStack(taskId);
					}
				}
			});
			netClient.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int taskId, int taskPrio) {
					if (taskPrio != 0 && taskId == SysMsgDetailRequest.this.taskId) {
						notifyResult(response, -2, null);
					}
				}
			});
			netClient.setOnErrorListener(new NetHandler.OnErrorListener() {
				// A matching id with a non-zero second argument ends the request with -2.
				public void onError(int taskId, int taskPrio, Exception arg2) {
					if(taskId == SysMsgDetailRequest.this.taskId && taskPrio != 0) {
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
	 * Reads the buffer before removeTask, which deletes its pendingTasks entry.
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
		// Status 0 goes to fillDetail. Code 2 also clears SessionState. Every other code is passed
		// on with a null result.
		int errorCode = response.getSessionId();
        switch (errorCode) {
        case 0:   //succeed
        	FileLogger.debug(tag, "success request data!", context);
        	fillDetail(errorCode);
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
	 * Title and Content each get their own NdMsgContent. A second object is created for the
	 * content so the one already set as the title is not changed.
	 */
	private void fillDetail(int errorCode) {
		NdDetailSysMsgInfo msgInfo = new NdDetailSysMsgInfo();
		
		// MsgId is read from the reply, not copied from the msgId that was sent.
		msgInfo.setMsgId(response.getStringField("MsgId"));
		
		NdMsgContent mc = new NdMsgContent();		
		mc.setContent(response.getStringField("Title"));
		msgInfo.setMsgTitle(mc);
		
		mc = new NdMsgContent();		
		mc.setContent(response.getStringField("Content"));
		msgInfo.setMsgContent(mc);
		
		notifyResult(response, errorCode, msgInfo);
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
    	// The message id is the only parameter sent.
    	params.putNonNull("MsgId", msgId);
        return params;
    }
}
