/*
 * Fetches a page of app information from the common server with command 19 and hands a ResPageInfo
 * to the caller's listener. request stores the type and id, setupCallbacks binds a NetHandler to
 * the calling thread's Looper, and sendRequest posts the packet through HttpRequestManager,
 * keeping the reply buffer in pendingRequests under the returned id. When the handler reports a
 * state change for that id, verifyCallStack takes the buffer, detaches, checks the packet and
 * dispatches on its result code. Local failures reach the listener as -1 for no Looper, -2 for a
 * start or error signal, or -3 for an empty or invalid reply.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.ResPageInfo;

import java.util.HashMap;

public class AppInfoRequest extends GuardedRequest {
	private final short commandId = 19;
	private int infoType = 1;
	private String infoId;
	private int requestId;
	private ResponsePacket2 response;
	/**
	 * Maps a request id to the buffer the manager fills; an entry lives from sendRequest until
	 * removeRequest.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private NetHandler requestHandler;

	public int request(int infoType, String infoId, Context context,
			NdCallbackListener<ResPageInfo> callback) {
		this.infoType = infoType;
		this.infoId = infoId;
		this.context = context;
		this.callback = callback;
		setupCallbacks();
		if (requestHandler == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void setupCallbacks() {
		if (Looper.myLooper() != null) {
			requestHandler = new NetHandler();
		}

		// With no Looper on the calling thread, the result is -1 immediately and nothing is sent.
		if (requestHandler == null) {
			notifyResult(response, -1, null);
			return;
		}
		// The listeners read the requestId field when they fire, so they match the id stored by
		// sendRequest after registration, not the 0 it holds now.
		requestHandler.setOnStateListener(new NetHandler.OnStateListener() {
			public void onState(int arg1, int arg2) {
				if (arg1 == requestId) {
					verifyCallStack(arg1);
				}
			}
		});
		requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
			public void onStart(int arg1, int arg2) {

				if (arg2 != 0) {
					if (arg1 == requestId) {
						notifyResult(response, -2,
								null);
					}
				}
			}
		});
		requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
			public void onError(int arg1, int arg2, Exception arg3) {

				if (arg1 == requestId && arg2 != 0) {
					notifyResult(response, -2, null);
				}
			}
		});
	}

	private void verifyCallStack(int reqId) {
		// The buffer is read before removeRequest, which drops the map entry.
		ResponseBuffer rb = pendingRequests.get(reqId);

		removeRequest();

		if (rb.getData() == null || rb.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}

		response = new ResponsePacket2(rb.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}
		// 解析数据
		int errorcode = response.getSessionId();
		// The result code is read through getSessionId. Code 0 builds the payload, code 2 also
		// marks the session logged out and forgets its id, and any other code goes to the listener
		// unchanged with no payload.
		switch (errorcode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			deliverAppInfo(errorcode);
			break;
		case 2:
			FileLogger.error(tag, "this error code is " + errorcode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			notifyResult(response, errorcode, null);
			break;
		default:
			FileLogger.error(tag, "this error code is " + errorcode, context);
			notifyResult(response, errorcode, null);
			break;
		}

	}

	private void deliverAppInfo(int errorcode) {
		ResPageInfo info = new ResPageInfo();
		info.setAppInfo(response.getStringField("AppInfo"));
		info.setAppUrl(response.getStringField("AppUrl"));
		info.setDateTime(response.getStringField("DateTime"));
		notifyResult(response, errorcode, info);
	}

	private void removeRequest() {
		try {
			HttpRequestManager.getInstance().detach(requestId,
					requestHandler);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		ResponseBuffer rb = new ResponseBuffer();
		int requestId = 0;

		requestId = HttpRequestManager.getInstance().send(
				ServerConfigCache.getInstance().lookupString(commandId, ServerKind.COMMON),
				buildBody(),
				rb,
				null,
				requestHandler,
				context);

		this.requestId = requestId;

		pendingRequests.put(requestId, rb);
		return requestId;
	}

	private byte[] buildBody() {
		byte[] byts = null;
		RequestPacketBuilder builder = new RequestPacketBuilder(
				(byte) 0, commandId, context);
		HashMap<String, String> params = buildParams();
		byts = builder.buildBodyPacket(params);
		return byts;
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();
		// Example: request(3, "abc", ...) sends InfoType "3" and InfoId "abc" beside the fixed
		// Platform "8" and this app's package name and version.
		params.putNonNull("Platform", "8");
		params.putNonNull("OsVersion", DeviceUtils.getOsVersion());
		params.putNonNull("AppIdentifier", context.getPackageName());
		params.putNonNull("AppVersion", String.valueOf(DeviceUtils.getAppVersion(context)));
		params.putNonNull("InfoType", String.valueOf(infoType));
		params.putNonNull("InfoId", infoId);
		return params;
	}
}
