package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base of the feedback and promotion requests. The subclass sets commandId, messageType (the
 * crypt mode) and serviceName (its address), then calls start; its addParams fills the body and
 * parseResponse reads a reply with code 0. The callback gets -1 without a Looper, -2 on a
 * transport failure, -3 for an empty or invalid reply, else the reply's code.
 */
public abstract class AbstractRequest {

	protected int commandId;

	protected byte messageType;

	protected String serviceName;

	private Context context;

	private NdCallbackListener callback;

	private NetHandler handler;

	/**
	 * Holds one buffer per request id. decodeResponse removes the entry when the reply for that id
	 * is handled.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();

	/**
	 * Only the id from the latest start is answered. The listeners ignore events carrying any
	 * other id.
	 */
	private int requestId;

	/**
	 * The last decoded reply. Transport failures report it too, so it is null if no reply has been
	 * decoded yet.
	 */
	private ResponsePacket2 response;

	protected final void start(Context context, NdCallbackListener callback) {
		this.context = context;
		this.callback = callback;
		// A NetHandler is made only on a thread that has a Looper. Without one the callback gets
		// -1 and nothing is sent.
		if (Looper.myLooper() != null) {
			handler = new NetHandler();
		}
		if (handler == null) {
			notifyResult(null, -1, null);
			return;
		}
		handler.setOnStateListener(new NetHandler.OnStateListener() {
			public void onState(int id, int state) {
				if (id == requestId) {
					decodeResponse(id);
				}
			}
		});
		handler.setOnStartListener(new NetHandler.OnStartListener() {
			public void onStart(int id, int state) {
				// A nonzero state on start or on error counts as a transport failure and is
				// reported as -2.
				if (state != 0 && id == requestId) {
					notifyResult(response, -2, null);
				}
			}
		});
		handler.setOnErrorListener(new NetHandler.OnErrorListener() {
			public void onError(int id, int state, Exception e) {
				if (state != 0 && id == requestId) {
					notifyResult(response, -2, null);
				}
			}
		});
		ResponseBuffer buffer = new ResponseBuffer();
		requestId = HttpRequestManager.getInstance().request(
				ServerConfigCache.getInstance().lookupString(commandId, serviceName), buildPacket(), buffer, null,
				handler, context);
		pendingRequests.put(requestId, buffer);
	}

	private byte[] buildPacket() {
		HashMap<String, String> params = new HashMap<String, String>();
		addParams(params);
		// commandId is narrowed to short, so values above 32767 wrap, e.g. 40000 becomes -25536.
		return new RequestPacketBuilder(messageType, (short) commandId, context).buildParamPacket(params);
	}

	private void decodeResponse(int id) {
		ResponseBuffer buffer = pendingRequests.remove(id);
		HttpRequestManager.getInstance().cancelRequest(id);
		if (buffer.getData() == null || buffer.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		response = new ResponsePacket2(buffer.getData());
		if (!response.isValid()) {
			notifyResult(response, -3, null);
			return;
		}
		// The reply's session id field carries the result code.
		int code = response.getSessionId();
		Object result = null;
		// Only code 0 is parsed. Code 2 reaches the callback without onError, and every other code
		// calls onError first.
		if (code == 0) {
			result = parseResponse(response);
		} else if (code != 2) {
			onError(code);
		}
		notifyResult(response, code, result);
	}

	private void notifyResult(ResponsePacket2 packet, int resultCode, Object object) {
		GuardedRequest.deliver(callback, packet, resultCode, resultCode, object);
	}

	/** Adds the request's body fields; the base adds none. */
	protected void addParams(HashMap params) {
	}

	/** Called with a reply code other than 0 and 2 before the callback gets it. */
	protected void onError(int code) {
	}

	protected abstract Object parseResponse(ResponsePacket2 response);

	/** The string at key, null when json is null or the key is missing or null. */
	protected String getStringField(JSONObject json, String key) {
		return NetworkRequest.optString(json, key);
	}

	/** The int at key (numbers and numeric strings), 0 when missing or not a number. */
	protected int getIntField(JSONObject json, String key) {
		return NetworkRequest.optInt(json, key);
	}
}
