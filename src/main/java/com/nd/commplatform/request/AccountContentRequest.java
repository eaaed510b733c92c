/*
 * Sends an account-content request (service code 432) to the share server and reports the outcome
 * through the inherited callback. sendRequest stores its inputs. registerCallbacks then creates a
 * NetHandler on the calling thread and attaches listeners that act only on events carrying the
 * current requestId. submitRequest builds and sends the parameter packet, then files the response
 * buffer under the returned id. When the state event arrives, verifyCallStack unregisters the
 * request, parses the buffered bytes and maps the reply code to a result, with -1, -2 and -3
 * reserved for local failures.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class AccountContentRequest extends GuardedRequest {

	private int requestId;
	private String accountId;
	private int accountType;
	private String content;
	private ResponsePacket2 response;
	/**
	 * Response buffers keyed by request id; an entry is added on send and removed as soon as that
	 * id's state event arrives.
	 */
	private HashMap<Integer, ResponseBuffer> requests = new HashMap<Integer, ResponseBuffer>();
	private NetHandler dispatcher;

	// 服务码
	private final short serviceCode = 432;

	public AccountContentRequest() {
	}

	/**
	 * Returns the id from HttpRequestManager. Returns -1 when no handler could be created; in that
	 * case the callback has already been given -1 and nothing is sent.
	 */
	public int sendRequest(String accountId, int accountType, String content, Context context, 
			NdCallbackListener callback) {
		this.accountId = accountId;
		this.content = content;
		this.accountType = accountType;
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
		// Looper.myLooper() is non-null only on a thread with a prepared looper, which a
		// Handler-based dispatcher needs.
		if (Looper.myLooper() != null) {
			dispatcher = new NetHandler();
		}
		if (dispatcher == null) {
			notifyResult(response, -1, null);
			return;
		}

		dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
			public void onState(int wselcode, int status) {
				// The id check makes this instance ignore events for other requests.
				if (wselcode == requestId) {
					verifyCallStack(wselcode);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
			public void onStart(int wselcode, int code) {
				// A non-zero start code means the request never got going, so it is reported as
				// -2, the same as a transport error.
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

	/**
	 * Runs once the manager signals a state change for this request; the buffer it reads is the
	 * one handed to send in submitRequest.
	 */
	private void verifyCallStack(int wselcode) {
		ResponseBuffer responseBuffer = requests.get(wselcode);
		// The request is unregistered before the data is inspected, so it is cleared on every
		// outcome, including the -3 paths below.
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

			// The reply code is read via getSessionId. A value of 0 succeeds and 2 also drops the
			// stored login state. Any other value is passed on unchanged, so 5 reaches the
			// callback as 5.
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
		// requestId must be assigned here because every listener compares incoming ids against it.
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
		params.putNonNull("AccountId", accountId);
		// accountType is sent as its decimal text, so 3 becomes "3".
		params.putNonNull("AccountType", String.valueOf(accountType));
		params.putNonNull("Content", content);

		return params;
	}
}
