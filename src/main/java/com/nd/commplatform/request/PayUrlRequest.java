/*
 * Requests a payment URL for a given fee and hands the PayUrl string to the callback when the
 * reply code is 0. requestPay stores the fee, registerListeners builds the NetHandler and its
 * listeners, and sendRequest posts the packet and keeps its buffer by id. When the state listener
 * fires for the current id, verifyCallStack detaches the handler, checks the reply and either
 * calls parsePayUrl or reports the error code. The URL is looked up with
 * ServiceConfig.urlRecharge, and the packet is built with a first argument of 2 instead of 0.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class PayUrlRequest extends GuardedRequest {
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private int requestId;
	private NetHandler dispatcher;
	private ResponsePacket2 response;
	private int fee;
	/**
	 * The same commandCode feeds both the URL lookup and the packet header, so changing it changes
	 * both.
	 */
	private short commandCode = 208;

	/**
	 * Returns the posted request id, or -1 when the thread has no Looper, after the callback has
	 * already been sent -1.
	 */
	public int requestPay(int charge, Context context,
			NdCallbackListener cb) {
		this.fee = charge;
		this.context = context;
		this.callback = cb;

		registerListeners();
		if (dispatcher == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerListeners() {
		if (Looper.myLooper() != null) {
			dispatcher = new NetHandler();
		}
		if (dispatcher == null) {
			notifyResult(response, -1, null);
			return;
		}
		dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int reqId, int code) {
				if (reqId == requestId) {
					verifyCallStack(reqId);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int reqId, int code) {
				if (code != 0) {
					if (reqId == requestId) {
						notifyResult(response,
								-2, null);
					}
				}
			}
		});
		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int reqId, int code, Exception e) {
				if (reqId == requestId) {
					if (code != 0) {
						notifyResult(response,
								-2, null);
					}
				}
			}
		});
	}

	private void verifyCallStack(int reqId) {
		ResponseBuffer buf = pendingRequests.get(reqId);
		// The buffer is taken from the map before releaseRequest removes the entry.
		releaseRequest();
		byte[] result = buf.getData();
		if (result == null || result.length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		response = new ResponsePacket2(buf.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		} else {
			int errCode = response.getSessionId();
			switch (errCode) {
			case 0:
				FileLogger.debug(tag, "success request data!", context);
				// errCode is always 0 on this branch, so parsePayUrl passes the success code on
				// with the URL.
				parsePayUrl(errCode);
				break;
			case 2:// session_id无效错误码
				FileLogger.error(tag, "this error code is " + errCode, context);
				// An invalid session also marks the user logged out, so callers must log in again
				// before retrying.
				SessionState.loggedIn = false;
				SessionState.sessionId = null;
				notifyResult(response, errCode, null);
				break;
			default:
				FileLogger.error(tag, "this error code is " + errCode, context);
				notifyResult(response, errCode, null);
				break;
			}
		}
	}

	private void parsePayUrl(int errCode) {
		// The PayUrl field goes to the callback as getStringField returns it, with no trimming or
		// blank check.
		String payUrl = response.getStringField("PayUrl");
		notifyResult(response, errCode, payUrl);
	}

	private void releaseRequest() {
		try {
			HttpRequestManager instance = HttpRequestManager.getInstance();
			instance.detachHandler(requestId, dispatcher);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		ResponseBuffer buf = new ResponseBuffer();
		HttpRequestManager instance = HttpRequestManager.getInstance();
		ServerConfigCache configCache = ServerConfigCache.getInstance();
		requestId = instance.postRequest(configCache.lookupString(commandCode,
				ServiceConfig.urlRecharge), buildRequestBody(), buf, null,
				dispatcher, context);
		pendingRequests.put(requestId, buf);
		return requestId;
	}

	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder(
				(byte) 2, commandCode, context);
		return builder.buildParamPacket(buildParams());
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> map = new NonNullMap<String, String>();
		// The fee is sent as its decimal string, so a charge of 100 becomes "100".
		map.putNonNull("Fee", String.valueOf(this.fee));
		return map;
	}
}
