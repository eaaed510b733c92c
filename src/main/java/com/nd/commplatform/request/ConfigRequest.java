/*
 * Fetches configuration data from the default server with a parameterless packet, and reports the
 * parsed response and result code to the stored callback. requestData wires a NetHandler,
 * returning -1 without sending when the thread has no Looper. It then sends the request and keeps
 * the response buffer under the returned id. Handler callbacks for that id run the same checks as
 * the pay-password request: a failed start or error gives -2, empty or invalid data gives -3, and
 * otherwise the response's own code is passed on.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class ConfigRequest extends GuardedRequest {
	private final short timeout = 40;

	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap();

	private ResponsePacket2 response;

	private int requestId;

	private NetHandler handler;

	public int requestData(Context c, NdCallbackListener callback) {
		this.context = c;
		this.callback = callback;

		setupHandlerListeners();
		// -1 here is only the return value; setupHandlerListeners has already reported -1 to the
		// callback.
		if (null == this.handler) {
			return -1;
		}

		FileLogger.debug(this.tag, "begin request data!", this.context);

		return sendRequest();
	}

	private void setupHandlerListeners() {
		if (Looper.myLooper() != null) {
			this.handler = new NetHandler();
		}

		if (null == this.handler) {
			notifyResult(this.response, -1, null);
			return;
		}

		this.handler.setOnStateListener(new NetHandler.OnStateListener() {
			public void onState(int id, int state) {
				if (id == ConfigRequest.this.requestId) {
					ConfigRequest.this.verifyCallStack(id);
				}
			}
		});
		this.handler.setOnStartListener(new NetHandler.OnStartListener() {
			public void onStart(int id, int code) {
				if ((code != 0)
						&& (id == ConfigRequest.this.requestId))
					ConfigRequest.this.notifyResult(ConfigRequest.this.response,
							-2, null);
			}
		});
		this.handler.setOnErrorListener(new NetHandler.OnErrorListener() {
			public void onError(int id, int code,
					Exception error) {
				if ((id == ConfigRequest.this.requestId)
						&& (code != 0))
					ConfigRequest.this.notifyResult(ConfigRequest.this.response,
							-2, null);
			}
		});
	}

	private void verifyCallStack(int id) {
		ResponseBuffer buffer = (ResponseBuffer) this.pendingRequests
				.get(Integer.valueOf(id));

		// Cancelling also removes the buffer from the map, which is safe because the buffer is
		// already held locally.
		cancelRequest();

		if ((null == buffer.getData())
				|| (buffer.getData().length == 0)) {
			notifyResult(this.response, -3, null);

			return;
		}

		this.response = new ResponsePacket2(buffer.getData());

		if (!this.response.isValid()) {
			FileLogger.error(this.tag, "Invalid data!", this.context);

			notifyResult(this.response, -3, null);

			return;
		}

		// Code 2 clears the logged-in flag and session id, and code 0 only logs. Every code,
		// unknown ones included, reaches the callback.
		int i = this.response.getSessionId();
		switch (i) {
		case 2:
			FileLogger.error(this.tag, "this error code is " + i, this.context);

			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			break;
		case 0:
			FileLogger.debug(this.tag, "success request data!", this.context);
			break;
		default:
			FileLogger.error(this.tag, "this error code is " + i, this.context);
		}

		notifyResult(this.response, i, null);
	}

	private void cancelRequest() {
		try {
			HttpRequestManager.getInstance().cancel(this.requestId, this.handler);
			this.pendingRequests.remove(Integer.valueOf(this.requestId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		ResponseBuffer buffer = new ResponseBuffer();
		// The address is looked up under 40, with ServiceConfig.defaultServer passed alongside;
		// the returned id keys the buffer.
		this.requestId = HttpRequestManager.getInstance().send(
				ServerConfigCache.getInstance().lookupString(
						40,
						ServiceConfig.defaultServer), buildRequestBody(),
				buffer, null, this.handler, this.context);

		this.pendingRequests.put(this.requestId, buffer);

		return this.requestId;
	}

	private byte[] buildRequestBody() {
		// The builder is given the same 40 as the address lookup.
		RequestPacketBuilder builder = new RequestPacketBuilder(
				(byte) 0,
				(short) 40, this.context);

		// buildDefaultPacket carries no request parameters.
		return builder.buildDefaultPacket();
	}
}
