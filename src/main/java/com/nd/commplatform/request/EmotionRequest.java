/*
 * Sends an emotion string to the server as command 9 and reports only a result code to the
 * callback. requestEmotion stores the text and context, prepares a NetHandler on the calling
 * thread's Looper, and posts a packet whose single parameter is Emotion. When the handler signals
 * the current request, verifyCallStack parses the buffered reply and calls notifyResult with a
 * null payload for every outcome. The codes -1, -2 and -3 mark a missing Looper, a failed start or
 * error event, and an empty or invalid reply.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class EmotionRequest extends GuardedRequest {
	private final short commandId = 9;
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();

	private NetHandler requestHandler;
	/**
	 * Latest id returned by sendRequest; each listener ignores events whose id differs.
	 */
	private int requestId;
	private ResponsePacket2 response;

	private String emotion;

	public int requestEmotion(String emotion, Context context, NdCallbackListener callback) {
		this.emotion = emotion;
		this.context = context;
		this.callback = callback;
		registerListeners();
		// When no handler exists, registerListeners has already reported the -1 failure.
		if (requestHandler == null) {
			return -1;
		}

		FileLogger.debug(tag, "begin request data!", context);

		return sendRequest();
	}

	private void registerListeners() {
		if (Looper.myLooper() != null) {
			requestHandler = new NetHandler();
		}

		if (requestHandler == null) {
			notifyResult(response, -1, null);
			return;
		} else {
			requestHandler.setOnStateListener(new NetHandler.OnStateListener() {

				@Override
				public void onState(int requestId, int state) {
					if (requestId == EmotionRequest.this.requestId) {
						verifyCallStack(requestId);
					}
				}
			});
			requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int requestId, int resultCode) {
					if (resultCode != 0) {
						if (requestId == EmotionRequest.this.requestId) {
							notifyResult(response, -2, null);
						}
					}
				}
			});
			requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
				@Override
				public void onError(int requestId, int resultCode, Exception e) {
					if (requestId == EmotionRequest.this.requestId) {
						if (resultCode != 0) {
							notifyResult(response, -2, null);
						}
					}
				}
			});
		}
	}

	private void verifyCallStack(int requestId) {
		ResponseBuffer buffer = pendingRequests.get(requestId);
		// The buffer is read from the map before removeRequest deletes the entry, so it stays
		// usable below.
		removeRequest();
		if (buffer.getData() == null || buffer.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		response = new ResponsePacket2(buffer.getData());

		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}

		// No case builds a payload. After logging, and after clearing the login state for code 2,
		// every code falls through to the single notifyResult call below.
		int resultCode = response.getSessionId();
		switch (resultCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			break;
		case 2:
			FileLogger.error(tag, "this error code is " + resultCode, context);
			// clear the cached login state
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			break;
		default:
			FileLogger.error(tag, "this error code is " + resultCode, context);
			break;
		}

		notifyResult(response, resultCode, null);
	}

	/**
	 * Exceptions from cancelling are printed and swallowed, so parsing continues.
	 */
	private void removeRequest() {
		try {
			HttpRequestManager.getInstance().cancelRequest(requestId, requestHandler);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		ResponseBuffer buffer = new ResponseBuffer();
		requestId = HttpRequestManager.getInstance().sendRequest(
				ServerConfigCache.getInstance().lookupString(commandId, ServiceConfig.serviceKey),
				buildPacket(), buffer, null, requestHandler, context);
		pendingRequests.put(requestId, buffer);
		return requestId;
	}

	private byte[] buildPacket() {
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0, (short) commandId,
				context);
		return builder.buildParamPacket(buildParams());
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap postValues = new NonNullMap();

		// Emotion is the only parameter; the packet header carries command 9.
		postValues.putNonNull("Emotion", emotion);
		return postValues;
	}
}
