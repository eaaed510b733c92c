/*
 * Sends one request with code 462 that carries a type, content text, a phone number and device and
 * app details, then reports the outcome through the inherited notifyResult. requestServPro stores
 * the inputs, registerListeners wires a NetHandler, and sendRequest posts the packet through
 * HttpRequestManager, storing the returned task id and its ResponseBuffer in pendingTasks. When
 * the state listener fires for that id, verifyCallStack reads the buffer, unregisters the task and
 * passes a status to the callback. The status is -1 when there is no handler, -2 on start or error
 * events, -3 for an empty or invalid reply, and otherwise the reply's own code.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppServProInfo;

import java.util.HashMap;

public class AppServProRequest extends GuardedRequest {

	/**
	 * Used for two things: the key for the URL lookup in ServerConfigCache and the code passed to
	 * RequestPacketBuilder.
	 */
	private final short requestCode = 462;

	private int type;
	private String content;
	private String phoneNum;
	/**
	 * Holds the id returned by post. The listeners ignore events for any other id, so a second
	 * call on this object replaces it, and events for the earlier task no longer match.
	 */
	private int taskId;
	/**
	 * Stays null until a reply is parsed, so failures before that point pass null to notifyResult.
	 */
	private ResponsePacket2 response;
	private HashMap<Integer, ResponseBuffer> pendingTasks = new HashMap<Integer, ResponseBuffer>();
	private NetHandler netClient;

	/**
	 * Returns the task id from post, or -1 when no handler could be made. In that case
	 * registerListeners has already called notifyResult with -1.
	 */
	public int requestServPro(int type, String content, String phoneNum, Context context, NdCallbackListener<NdAppServProInfo> callback) {
		this.type = type;
		this.content = content;
		this.phoneNum = phoneNum;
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
	 * Runs on every request. With a Looper present, each call creates a new handler; without one,
	 * a handler left from an earlier call is kept and its listeners are set again.
	 */
	private void registerListeners() {
		// Without a Looper, -1 is reported and nothing is posted.
		if(Looper.myLooper() != null) {
			netClient = new NetHandler();
		}
		if(netClient != null) {
			netClient.setOnStateListener(new NetHandler.OnStateListener() {
				@Override
				public void onState(int taskId, int arg1) {
					if(taskId == AppServProRequest.this.taskId) {
						verifyCallStack(taskId);
					}
				}
			});
			netClient.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int taskId, int taskPrio) {
					// A start event ends the request with -2 only when taskPrio is non-zero; a
					// zero value is ignored.
					if (taskPrio != 0 && taskId == AppServProRequest.this.taskId) {
						notifyResult(response, -2, null);
					}
				}
			});
			netClient.setOnErrorListener(new NetHandler.OnErrorListener() {
				public void onError(int taskId, int arg1, Exception arg2) {
					// An error event with arg1 of zero is ignored, and the request keeps waiting
					// for the state event.
					if(taskId == AppServProRequest.this.taskId && arg1 != 0) {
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
	 * Looks up the buffer before removeTask, because removeTask deletes its entry from
	 * pendingTasks.
	 */
	private void verifyCallStack(int taskId) {
		ResponseBuffer responseBuffer = pendingTasks.get(taskId);
		removeTask();
		// Null or zero-length data is reported as -3 without parsing.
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
		// The reply's session id field serves as the status passed to the callback.
		int errorCode = response.getSessionId();
        switch (errorCode) {
        case 0:   //succeed
        	FileLogger.debug(tag, "success request data!", context);
        	break;
        case 2:  //session invalid
        	FileLogger.error(tag, "this error code is " + errorCode, context);
			// Code 2 clears the shared login state. The code is still passed to the callback
			// below.
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
        	break;
        default:
        	FileLogger.error(tag, "this error code is " + errorCode, context);
        }
        // Every parsed reply, including code 0, reaches the callback with a null result object.
        notifyResult(response, errorCode, null);
	}
	
	/**
	 * Exceptions are printed and swallowed. If unregister throws, the remove is skipped and the
	 * buffer stays in pendingTasks.
	 */
	private void removeTask() {
		try {
			HttpRequestManager.getInstance().unregister(taskId, netClient);
			pendingTasks.remove(taskId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The buffer is created before post and handed to it. The map entry is added only after post
	 * returns the id that keys it.
	 */
	private int sendRequest() {
		ResponseBuffer responseBuffer = new ResponseBuffer();
		taskId = HttpRequestManager.getInstance().post(ServerConfigCache.getInstance().lookupString(requestCode, ServiceConfig.urlKey), buildPacket(), responseBuffer, null, netClient, context);
		pendingTasks.put(taskId, responseBuffer);
		return taskId;
	}
	
    private byte[] buildPacket() {
    	byte[] data = new RequestPacketBuilder((byte)1, requestCode, context).buildParamPacket(buildParams());
        return data;
    }
    
    private HashMap<String, String> buildParams() {     	
    	FileLogger.debug("TAG", "Set request parameters!", context);
    	NonNullMap<String, String> params = new NonNullMap<String, String>();
    	params.putNonNull("Type", String.valueOf(type));
    	params.putNonNull("Content", content);
        // Platform is always sent as the fixed value 8.
        params.putNonNull("Platform", String.valueOf(8));
        params.putNonNull("PhoneType", DeviceUtils.getPhoneType());
        params.putNonNull("PlatformVersion", String.valueOf(DeviceUtils.getPlatformVersion()));
        params.putNonNull("OsVersion", DeviceUtils.getOsVersion());
        params.putNonNull("AppIdentifier", context.getPackageName());
        // Stays 0 when the package manager cannot find this app's own package, so AppVersion is
        // sent as "0".
        int version = 0;
        try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        params.putNonNull("AppVersion", String.valueOf(version));
        params.putNonNull("PhoneNum", phoneNum);
        return params;
    }
}
