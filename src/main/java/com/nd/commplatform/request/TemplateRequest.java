/*
 * Sends a template request with code 407 whose body is JSON holding a template id and a map of
 * string parameters. Only the status code is reported: every outcome reaches the callback with a
 * null result. requestTemplate stores the inputs, registerListeners builds a NetHandler on a
 * Looper thread, and sendRequest posts the body and stores the ResponseBuffer under the returned
 * task id. The state event for that id runs verifyCallStack, which removes the task and maps the
 * reply to -3 or the reply's own code.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.nd.commplatform.NdCallbackListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateRequest extends GuardedRequest {
	
	private int templateId;
	private HashMap<String, String> params;
	private final short requestCode = 407;
	private int taskId;
	private ResponsePacket2 response;
	private HashMap<Integer, ResponseBuffer> pendingTasks = new HashMap<Integer, ResponseBuffer>();
	private NetHandler netClient;

	@SuppressWarnings("rawtypes")
	public int requestTemplate(Context context, int templateId, HashMap<String, String> params, NdCallbackListener callback) {
		this.context = context;
		this.templateId = templateId;
		this.params = params;
		this.callback = callback;
		registerListeners();
		if(netClient == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerListeners() {
		// A NetHandler is only built on a thread with a Looper; without one, the -1 result is
		// reported and nothing is posted.
		if(Looper.myLooper() != null) {
			netClient = new NetHandler();
		}
		if(netClient != null) {
			netClient.setOnStateListener(new NetHandler.OnStateListener() {
				@Override
				public void onState(int taskId, int arg1) {
					if(taskId == TemplateRequest.this.taskId) {
						verifyCallStack(taskId);
					}
				}
			});
			netClient.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int taskId, int taskPrio) {
					if (taskPrio != 0 && taskId == TemplateRequest.this.taskId) {
						notifyResult(response, -2, null);
					}
				}
			});
			netClient.setOnErrorListener(new NetHandler.OnErrorListener() {
				public void onError(int taskId, int arg1, Exception arg2) {
					if(taskId == TemplateRequest.this.taskId && arg1 != 0) {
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
	 * Fetches the buffer before removeTask removes its entry. Every branch below passes a null
	 * result; code 2 also clears the shared session.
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
		int errorCode = response.getSessionId();
        switch (errorCode) {
        case 0:   //succeed
        	FileLogger.debug(tag, "success request data!", context);
        	notifyResult(response, errorCode, null);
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
    	// Uses buildBodyPacket with raw bytes rather than a key and value map.
    	byte[] data = new RequestPacketBuilder((byte)1, requestCode, context).buildBodyPacket(buildParams());
        return data;
    }
    
    /**
     * Returns the UTF-8 bytes of an object holding TemplateId and ParamList. For example,
     * templateId 5 with params {a=1, b=""} gives {"TemplateId":5,"ParamList":{"a":"1"}}.
     */
    private byte[] buildParams() {  	
    	FileLogger.debug("TAG", "Set request parameters!", context);
    	byte[] paramByte = new byte[0];
        JSONObject jsonObject = new JSONObject();
        try {
        	jsonObject.put("TemplateId", templateId);
        	JSONObject param = new JSONObject();
        	for (Map.Entry<String, String> entry : params.entrySet()) {
        		// Entries with a null or empty key or value are skipped.
        		if(!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
        			param.put(entry.getKey(), entry.getValue());
        		}
        	}
        	jsonObject.put("ParamList", param);
			String paramString = jsonObject.toString();						
			// If a put throws, or the encoding fails, the empty array set above is returned.
			if(paramString.length() > 0) {
				paramByte = paramString.getBytes("utf-8");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return paramByte;
    }
}
