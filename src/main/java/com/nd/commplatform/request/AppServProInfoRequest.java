/*
 * Requests the application provider's merchant name and service phone. requestAppServProInfo
 * stores context and callback, creates a NetHandler with listeners filtered by requestId, and
 * sends a packet with no parameters. When the state listener fires for the current session,
 * verifyCallStack takes the stored ResponseBuffer, cancels the session and validates the
 * ResponsePacket2, then either builds an NdAppServProInfo or reports a status. Every failure path
 * reports null data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppServProInfo;

import java.util.HashMap;

/**
 * 应用提供商信息请求
 */
public class AppServProInfoRequest extends GuardedRequest {
	/**
	 * 请求的协议代码
	 */
	private final short requestCode = 461;

	/**
	 * 本次请求的会话id
	 */
	private int requestId;
	private ResponsePacket2 response;
	private NetHandler requestHelper;
	/**
	 * Maps the session id returned by send to its buffer until cancelRequest removes the entry.
	 */
	private HashMap<Integer, ResponseBuffer> pendingResults = new HashMap<Integer, ResponseBuffer>();

	public int requestAppServProInfo(Context context,
			NdCallbackListener<NdAppServProInfo> cb) {
		this.context = context;
		this.callback = cb;
		registerCallbacks();
		// -1: the calling thread had no Looper, so no handler exists. The callback has already
		// received -1.
		if (requestHelper == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	/**
	 * 注册回调
	 */
	private void registerCallbacks() {
		Looper looper = Looper.myLooper();
		if (looper != null) {
			requestHelper = new NetHandler();
		}

		if (requestHelper == null) {
			notifyResult(response, -1, null);
			return;
		}

		requestHelper.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int sessionId, int state) {
				// Any state value for the current session is taken as the end of the request.
				if (sessionId == requestId) {
					verifyCallStack(sessionId);
				}
			}
		});

		requestHelper.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int sessionId, int result) {
				if (result != 0 && sessionId == requestId) {
					// A nonzero start result or error code for this session gives -2 with null
					// data.
					notifyResult(response, -2, null);
				}
			}
		});
		requestHelper.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int sessionId, int errorCode, Exception e) {
				if (sessionId == requestId && errorCode != 0) {
					notifyResult(response, -2, null);
				}
			}
		});
	}

	private void verifyCallStack(int sessionId) {
		// The buffer is read before cancelRequest deletes its entry from the map.
		ResponseBuffer notifyObj = pendingResults.get(sessionId);
		cancelRequest();

		// An empty body gives -3; response here holds an earlier call's packet, or null.
		if (notifyObj.getData() == null || notifyObj.getData().length == 0) {
			notifyResult(response, -3, null);
		} else {
			response = new ResponsePacket2(notifyObj.getData());
			if (!response.isValid()) {
				FileLogger.error(tag, "Invalid data!", context);
				notifyResult(response, -3, null);
				return;
			}

			// Status 0 parses, 2 also clears SessionState, and any other status is passed through
			// unchanged.
			int errorCode = response.getSessionId();
			switch (errorCode) {
			case 0:
				FileLogger.debug(tag, "success request data!", context);
				parseResult(errorCode);
				break;
			case 2:
				FileLogger.error(tag, "this error code is " + errorCode,
						context);
				SessionState.loggedIn = false;
				SessionState.sessionId = null;
				notifyResult(response, errorCode, null);
				break;
			default:
				FileLogger.error(tag, "this error code is " + errorCode,
						context);
				notifyResult(response, errorCode, null);
				break;
			}
		}
	}

	private void parseResult(int errorCode) {
		NdAppServProInfo result = new NdAppServProInfo();

		// 构造数据信息
		String merchant = response.getStringField("Merchant");
		result.setMerchant(merchant);
		String servicePhone = response.getStringField("ServicePhone");
		result.setServicePhone(servicePhone);

		notifyResult(response, errorCode, result);
	}

	/**
	 * 取消正在请求的项
	 */
	private void cancelRequest() {
		try {
			HttpRequestManager helper = HttpRequestManager.getInstance();
			helper.cancel(requestId, requestHelper);
			pendingResults.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送请求
	 */
	private int sendRequest() {
		byte[] body;
		ResponseBuffer buffer = new ResponseBuffer();
		HttpRequestManager helper = HttpRequestManager.getInstance();
		String url = ServerConfigCache.getInstance().lookupString(requestCode,
				ServiceConfig.serverUrl);
		body = buildRequestBody();

		requestId = helper.send(url, body, buffer, null, requestHelper, context);

		pendingResults.put(requestId, buffer);
		return requestId;
	}

	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder(
				(byte) 0, requestCode, context);
		// No parameters: the packet carries only what RequestPacketBuilder derives from the code
		// and context.
		return builder.buildDefaultPacket();
	}

}
