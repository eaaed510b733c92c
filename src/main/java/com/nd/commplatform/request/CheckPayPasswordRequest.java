/*
 * Sends a pay-password check to the pay server and reports the outcome to the stored callback
 * through notifyResult. sendPayPasswordCheck stores its inputs, then wires a NetHandler whose
 * three listeners react only to the current requestId. It posts a packet built from the password
 * and keeps the response buffer under the returned id. When the handler reports that request's
 * state, verifyCallStack takes the buffer, cancels the request and parses the response; on code 0
 * the NeedCheckPayPassword field is copied into SessionState.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class CheckPayPasswordRequest extends GuardedRequest {
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap();

	private String payPassword;

	private ResponsePacket2 response;

	private int requestId;

	private NetHandler handler;

	public int sendPayPasswordCheck(String payPassword, Context c,
			NdCallbackListener callback) {
		this.payPassword = payPassword;
		this.context = c;
		this.callback = callback;

		setupHandlerListeners();

		FileLogger.debug(this.tag, "begin request data!", this.context);

		return sendRequest();
	}

	private void setupHandlerListeners() {
		// A NetHandler can only be created on a thread with a Looper. Without one, -1 is reported
		// to the callback.
		if (Looper.myLooper() != null) {
			this.handler = new NetHandler();
		}

		if (null == this.handler) {
			notifyResult(this.response, -1, null);
			return;
		}

		this.handler.setOnStateListener(new NetHandler.OnStateListener() {
			public void onState(int id, int state) {
				// Listeners ignore ids other than the latest request, and a nonzero start or error
				// code is reported as -2.
				if (id == CheckPayPasswordRequest.this.requestId) {
					CheckPayPasswordRequest.this.verifyCallStack(id);
				}
			}
		});
		this.handler.setOnStartListener(new NetHandler.OnStartListener() {
			public void onStart(int id, int code) {
				if ((code != 0)
						&& (id == CheckPayPasswordRequest.this.requestId))
					CheckPayPasswordRequest.this.notifyResult(CheckPayPasswordRequest.this.response,
							-2, null);
			}
		});
		this.handler.setOnErrorListener(new NetHandler.OnErrorListener() {
			public void onError(int id, int code,
					Exception error) {
				if ((id == CheckPayPasswordRequest.this.requestId)
						&& (code != 0))
					CheckPayPasswordRequest.this.notifyResult(CheckPayPasswordRequest.this.response,
							-2, null);
			}
		});
	}

	private void verifyCallStack(int id) {
		ResponseBuffer buffer = (ResponseBuffer) this.pendingRequests.get(Integer
				.valueOf(id));

		// The request is cancelled and its buffer removed from the map before parsing, since the
		// data is already held locally.
		cancelRequest();

		// Null or zero-length data is reported as -3, as is a packet that fails isValid below.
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

		// The value from getSessionId serves as the result code. 2 also clears the logged-in flag
		// and session id, 0 applies the pay-password flag, and every code then reaches the
		// callback.
		int i = this.response.getSessionId();
		switch (i) {
		case 2:
			FileLogger.error(this.tag, "this error code is " + i, this.context);

			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			break;
		case 0:
			FileLogger.debug(this.tag, "success request data!", this.context);

			applyPayPasswordFlag();
			break;
		default:
			FileLogger.error(this.tag, "this error code is " + i, this.context);
		}

		notifyResult(this.response, i, null);
	}

	private void applyPayPasswordFlag() {
		SessionState.needCheckPayPassword = this.response.getStringField("NeedCheckPayPassword");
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

		// The address is looked up under 101, with ServiceConfig.payServer passed alongside. The
		// returned id keys the buffer and filters listener callbacks.
		this.requestId = HttpRequestManager.getInstance().send(
				ServerConfigCache.getInstance().lookupString(
						101,
						ServiceConfig.payServer), buildRequestBody(),
				buffer, null, this.handler, this.context);


		this.pendingRequests.put(this.requestId, buffer);

		return this.requestId;
	}

	private byte[] buildRequestBody() {
		// The builder gets the same 101 used for the address lookup.
		RequestPacketBuilder builder = new RequestPacketBuilder(
				(byte) 2,
				(short) 101,
				this.context);

		return builder.buildParamPacket(buildParams());
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", this.context);

		// The password is the only parameter sent.
		NonNullMap params = new NonNullMap();
		params.putNonNull("PayPassword", this.payPassword);

		return params;
	}
}
