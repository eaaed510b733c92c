/*
 * Asks the server whether a phone number can pay and reports the answer to the callback as an
 * Integer pay type. requestPayType stores the inputs and calls registerListeners, which builds a
 * NetHandler and attaches three listeners. sendRequest then posts the packet and files its
 * ResponseBuffer under the returned id. When the state listener fires for that id, verifyCallStack
 * reads the buffer, detaches the handler and turns the reply code into a callback. Failures report
 * -1 when no handler could be built, -2 on start or network errors, and -3 on empty or invalid
 * data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class CanPayRequest extends GuardedRequest {
	/**
	 * Buffers the request manager fills, keyed by request id; releaseRequest removes an entry once
	 * its reply has been read.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	/**
	 * Holds the id returned by the latest postRequest; each listener ignores events whose id
	 * differs.
	 */
	private int requestId;
	private NetHandler dispatcher;
	private ResponsePacket2 response;
	private String phoneNum;

	/**
	 * Returns the posted request id, or -1 when the calling thread has no Looper; in that case the
	 * callback has already been told -1 inside registerListeners.
	 */
	public int requestPayType(String phoneNum, Context context,
			NdCallbackListener<Integer> cb) {
		this.phoneNum = phoneNum;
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
		// NetHandler is built only on a thread with a Looper, so a call from a plain worker thread
		// leaves dispatcher null and ends in the -1 path.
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
		// The buffer is fetched before releaseRequest drops its map entry, so these two lines must
		// stay in this order.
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
				String payType = response.getStringField("CanPayType");
				// A missing or blank CanPayType counts as "0", so a field of "  " reaches the
				// callback as Integer 0.
				if (payType==null||payType.trim().equals("".trim())) {
					payType = "0";
				}
				// payFlag is set only on this success branch; the error branches leave it
				// unchanged.
				SessionState.payFlag = 1;
				notifyResult(response, errCode, Integer.valueOf(payType));
				break;
			case 2:// session_id无效错误码
				FileLogger.error(tag, "this error code is " + errCode, context);
				// Code 2 also clears the logged-in flag along with the session id, so later
				// requests see a logged-out state.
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
		// The URL is looked up with the same command value 6 that buildRequestBody puts in the
		// packet, so the two must change together.
		requestId = instance.postRequest(ServerConfigCache.getInstance()
				.lookupString(6,
						ServiceConfig.urlCommand), buildRequestBody(), buf,
				null, dispatcher, context);
		pendingRequests.put(requestId, buf);
		return requestId;
	}

	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder(
				(byte) 0, (short) 6,
				context);
		return builder.buildParamPacket(buildParams());
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> map = new NonNullMap<String, String>();
		map.putNonNull("PhoneNum", this.phoneNum);
		return map;
	}
}
