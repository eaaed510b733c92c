/*
 * Sends content for an account type, with an optional image, as service code 431 to the share
 * server, and reports the outcome through the inherited callback. The image bytes are
 * Base64-encoded up front and added to the parameters only when present. The request then follows
 * the same path as the other requests in this package. registerCallbacks binds a NetHandler whose
 * listeners filter on requestId, and submitRequest sends the packet and files the response buffer.
 * verifyCallStack unregisters the request and turns the parsed reply code into the callback
 * result.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class ImageContentRequest extends GuardedRequest {

	private int requestId;
	private String accountType;
	private String content;
	private String imageData;
	private ResponsePacket2 response;
	/**
	 * Response buffers keyed by request id, filled by the send call and removed once the matching
	 * state event arrives.
	 */
	private HashMap<Integer, ResponseBuffer> requests = new HashMap<Integer, ResponseBuffer>();
	private NetHandler dispatcher;

	// 服务码
	private final short serviceCode = 431;

	public ImageContentRequest() {
	}

	/**
	 * The order is content first, then accountType, unlike the field order. Returns the request
	 * id, or -1 after the callback has already received -1 when the calling thread has no looper.
	 */
	public int sendRequest(String content, String accountType, byte[] image, Context context, 
			NdCallbackListener callback) {
		this.accountType = accountType;
		this.content = content;
		// Null or zero-length images are not encoded, so imageData keeps its previous value, which
		// is null on a new instance.
		if (image != null && image.length > 0) {
		    this.imageData = Base64Util.encode(image);
		}
		this.context = context;
		this.callback = callback;
		registerCallbacks();
		if (dispatcher == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return submitRequest();
	}

	// handler
	private void registerCallbacks() {
		// A Handler needs a looper on the current thread; without one, dispatcher stays as it was.
		if (Looper.myLooper() != null) {
			dispatcher = new NetHandler();
		}
		if (dispatcher == null) {
			notifyResult(response, -1, null);
			return;
		}

		dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
			public void onState(int wselcode, int status) {
				// Only events for the request this instance sent are handled.
				if (wselcode == requestId) {
					verifyCallStack(wselcode);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
			public void onStart(int wselcode, int code) {
				if (code != 0 && wselcode == requestId) {
					notifyResult(response, -2, null);
				}
			}
		});
		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {
			public void onError(int wselcode, int code, Exception e) {
				if (wselcode == requestId && code != 0) {
					notifyResult(response, -2, null);
				}
			}
		});
	}

	private void verifyCallStack(int wselcode) {
		ResponseBuffer responseBuffer = requests.get(wselcode);
		// Removal happens before the data is checked, so every outcome below leaves no
		// registration behind.
		removeRequest();

		if (responseBuffer.getData() == null || responseBuffer.getData().length == 0) {
			notifyResult(response, -3, null);
		} else {
			response = new ResponsePacket2(responseBuffer.getData());
			if (!response.isValid()) {
				FileLogger.error(tag, "Invalid data!", context);
				notifyResult(response, -3, null);
				return;
			}

			// A code of 0 means success and 2 additionally clears the session flag and id; other
			// codes are forwarded as they are.
			int respCode = response.getSessionId();
			switch (respCode) {
			case 0:
				FileLogger.debug(tag, "success request data!", context);
				notifyResult(response, respCode, null);
				break;

			case 2:
				FileLogger.error(tag, "this error code is " + respCode, context);
				SessionState.loggedIn = false;
				SessionState.sessionId = null;
				notifyResult(response, respCode, null);
				break;

			default:
				FileLogger.error(tag, "this error code is " + respCode, context);
				notifyResult(response, respCode, null);
				break;
			}
		}
	}

	private void removeRequest() {
		try {
			HttpRequestManager.getInstance().unregister(requestId, dispatcher);
			requests.remove(requestId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int submitRequest() {
		ResponseBuffer responseBuffer = new ResponseBuffer();
		int wselcode = HttpRequestManager.getInstance().send(
			ServerConfigCache.getInstance().lookupString(serviceCode, ServiceConfig.shareServer),
			buildRequestBody(),
			responseBuffer,
			null,
			dispatcher,
			context);
		// Stored before any listener can compare against it, and used as the key for the buffer
		// lookup.
		requestId = wselcode;
		requests.put(requestId, responseBuffer);
		return requestId;
	}

	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0, serviceCode, context);
		return builder.buildParamPacket(buildParams());
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();

		// 设置请求参数
		params.putNonNull("AccountType", accountType);
		params.putNonNull("Content", content);
		// ImageData is added only when an image was encoded, so text-only requests carry just
		// AccountType and Content.
		if (imageData != null) {
		    params.putNonNull("ImageData", imageData);
		}

		return params;
	}
}
