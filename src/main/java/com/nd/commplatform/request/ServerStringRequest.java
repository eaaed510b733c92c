/*
 * Fetches a text resource at ServiceConfig.urlServiceBase plus a key and passes the body, decoded
 * as UTF-8, to the callback with code 0. It posts no request body and never builds a
 * ResponsePacket2, so response stays null in every callback. requestString stores the inputs,
 * registerListeners builds the NetHandler and its listeners, and sendRequest posts and keeps the
 * buffer by id. Failures report -1 with no Looper, -2 on start or network errors, and -3 for an
 * empty body.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class ServerStringRequest extends GuardedRequest {
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private int requestId;
	private NetHandler dispatcher;
	private ResponsePacket2 response;
	/**
	 * The context is kept here instead of in the inherited context field, and only sendRequest
	 * reads it.
	 */
	private Context context2;
	private String key;

	/**
	 * Returns the request id, or -1 when the thread has no Looper, after the callback has already
	 * received -1.
	 */
	public int requestString(Context context, String key,
			NdCallbackListener<String> cb) {
		this.context2 = context;
		this.key = key;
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
		// The buffer is pulled from the map before releaseRequest removes it, so the two steps
		// must keep this order.
		releaseRequest();
		byte[] result = buf.getData();
		if (result == null || result.length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		byte[] buffer = buf.getData();
		try {
			// UTF-8 is a charset every Java platform must support, so this catch does not run in
			// practice.
			String strDate = new String(buffer, "utf-8");
			notifyResult(response, 0, strDate);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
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
		requestId = instance
				.postRequest(ServiceConfig.urlServiceBase + key, buf, null,
						dispatcher, context2);
		pendingRequests.put(requestId, buf);
		return requestId;
	}
}
