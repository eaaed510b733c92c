/*
 * A NetHandler is created only when the calling thread has a Looper; request then sends through
 * HttpRequestManager and keeps the reply buffer in pendingRequests under the returned id. When the
 * handler reports a state change for that id, verifyCallStack detaches, rejects empty or invalid
 * replies with -3 and switches on the code read by getSessionId. Code 0 updates the account store
 * and code 2 marks the session logged out. A start or error signal for the id reports -2.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

/**
 * Sends the user name with command 18 and, when the server reports success, drops that account
 * from the account store, or clears the store for an empty name. The result is always delivered through notifyResult with no payload.
 */
public class UserNameRequest extends GuardedRequest {
	private String userName;
	private short commandId = 18;
	private int requestId;
	private NetHandler requestHandler;
	/**
	 * Reply buffers by request id, removed once the reply is handled.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private ResponsePacket2 response;

	/**
	 * Returns the id assigned by HttpRequestManager. If there is no Looper on this thread, the
	 * callback gets -1 and nothing is sent.
	 */
	public int request(String userName, Context context, NdCallbackListener callback) {
		this.userName = userName;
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

		if (requestHandler == null) {
			notifyResult(response, -1, null);
			return;
		}
		// The listeners match arg1 against the requestId field as it is when they fire.
		requestHandler.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int arg1, int arg2) {
				if (arg1 == requestId)
					verifyCallStack(arg1);
			}
		});
		requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int arg1, int arg2) {

				if (arg2 != 0) {
					if (arg1 == requestId) {
						notifyResult(response, -2, null);
					}
				}
			}
		});
		requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int arg1, int arg2, Exception arg3) {

				if (arg1 == requestId && arg2 != 0)
					notifyResult(response, -2, null);
			}
		});
	}

	private void verifyCallStack(int reqId) {
		// Read first, because removeRequest drops the map entry.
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

		switch (errorcode) {
		case 0:
			// An empty name clears every saved account, a name drops that one.
			if (TextUtils.isEmpty(userName)) {
				AccountStore.clear(context);
			} else {
				AccountStore.removeAccount(context, userName, true);
			}
			FileLogger.debug(tag, "success request data!", context);
			break;

		case 2:
			FileLogger.error(tag, "this error code is " + errorcode, context);
			// Code 2 leaves the account store untouched and only resets the login state.
			SessionState.loggedIn = false;
			SessionState.sessionId = null;

			break;

		default:
			FileLogger.error(tag, "this error code is " + errorcode, context);
			break;
		}
		// Runs for every code after any account change, so the store is updated before the
		// listener hears success.
		notifyResult(response, errorcode, null);
	}

	private void removeRequest() {
		try {
			// Detach errors are printed and ignored.
			HttpRequestManager.getInstance().detach(requestId, requestHandler);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		ResponseBuffer rb = new ResponseBuffer();
		int requestId = 0;
		// The body is built with command 18, and the caller gets the manager's id.
		requestId = HttpRequestManager.getInstance().send(ServerConfigCache.getInstance().lookupString(commandId, ServerKind.COMMON), buildBody(), rb,
				null, requestHandler,
				context);

		this.requestId = requestId;

		pendingRequests.put(requestId, rb);
		return requestId;
	}

	private byte[] buildBody() {
		byte[] byts = null;
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0, commandId, context);
		HashMap<String, String> params = buildParams();
		byts = builder.buildBodyPacket(params);
		return byts;
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		HashMap<String, String> params = new HashMap<String, String>();

		// Example: userName "" is sent as an empty UserName and, on code 0, clears the store.
		params.put("UserName", userName);
		return params;
	}
}
