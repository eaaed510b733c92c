/*
 * Sends one asynchronous request for command 97 with device and channel parameters and reports the
 * outcome through the inherited notifyResult. request first stores the context and callback.
 * registerCallbacks then builds a NetHandler and wires its listeners, and only after that does
 * sendRequest post the packet and file its ResponseBuffer under the returned id. When the state
 * listener fires for that id, verifyCallStack takes the buffer, cancels and forgets the request,
 * parses the bytes and passes on the result code. Local failures use negative codes: -1 when there
 * is no handler, -2 on a start or error event, and -3 on empty or invalid data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class ChannelInfoRequest extends GuardedRequest {
	/**
	 * 请求的业务命令码
	 */
	private final short commandId = 97;
	/**
	 * Holds the id returned by sendAsync; every listener ignores events whose request code differs
	 * from it.
	 */
	private int requestId;
	private NetHandler requestTask;
	/**
	 * Maps a request id to the buffer that receives its reply; sendRequest fills it and
	 * removeRequest empties it.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private ResponsePacket2 response;

	public int request(Context context, NdCallbackListener callback) {
		this.context = context;
		this.callback = callback;

		registerCallbacks();
		// registerCallbacks has already reported -1 to the callback in this case, so the caller
		// also gets -1 back and nothing is sent.
		if (requestTask == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	/**
	 * A NetHandler can only be made on a thread with a Looper. Without one the callback gets -1,
	 * and nothing is sent.
	 */
	private void registerCallbacks() {
		if (Looper.myLooper() != null)
			requestTask = new NetHandler();
		if (requestTask == null) {
			notifyResult(response, -1, null);
			return;
		}
		requestTask.setOnStateListener(new NetHandler.OnStateListener() {
			public void onState(int requestCode, int readBytes) {
				if (requestCode != requestId) {
					return;
				}

				verifyCallStack(requestCode);
			}
		});
		requestTask.setOnStartListener(new NetHandler.OnStartListener() {
			public void onStart(int requestCode, int allBytes) {
				// A start event whose size is non-zero ends the request with -2; a start event
				// with a size of 0 is ignored.
				if (allBytes == 0 || requestCode != requestId) {
					return;
				}
				notifyResult(response, -2, null);
			}
		});
		requestTask.setOnErrorListener(new NetHandler.OnErrorListener() {
			public void onError(int requestCode, int errorType, Exception e) {
				if (requestCode != requestId) {
					return;
				}
				// An error of type 0 is ignored here; any other type ends the request with -2.
				if (errorType == 0) {
					return;
				}
				notifyResult(response, -2, null);
			}
		});

	}

	private void verifyCallStack(int requestCode) {
		ResponseBuffer buffer = (ResponseBuffer) pendingRequests
				.get(requestCode);

		// Cancels the request with the manager and drops its map entry before parsing, so the
		// request is finished whatever the outcome.
		removeRequest();

		if ((buffer.getData() == null) || (buffer.getData().length == 0)) {
			notifyResult(response, -3, null);
			return;
		}
		// 创建解包器
		response = new ResponsePacket2(buffer.getData());

		// 是否合法包
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}

		// The packet's session id field is used as the result code: 0 is logged as success, 2 also
		// clears the shared login state, and anything else is only logged. Every case is then
		// passed to the callback.
		int resultCode = response.getSessionId();
		switch (resultCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			break;

		case 2:
			FileLogger
					.error(tag, "this error code is " + resultCode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			break;

		default:
			FileLogger
					.error(tag, "this error code is " + resultCode, context);
			break;
		}

		notifyResult(response, resultCode, null);
	}

	private void removeRequest() {
		try {
			HttpRequestManager.getInstance().cancelRequest(requestId,
					requestTask);

			pendingRequests.remove(Integer.valueOf(requestId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		ResponseBuffer buffer = new ResponseBuffer();

		// The target address is looked up from ServerConfigCache by command id and service key;
		// the reply is written into buffer.
		requestId = HttpRequestManager.getInstance().sendAsync(
				ServerConfigCache.getInstance().lookupString(commandId,
						ServiceConfig.serviceKey), buildRequestBody(), buffer,
				null, requestTask, context);

		pendingRequests.put(Integer.valueOf(requestId), buffer);

		return requestId;
	}

	private byte[] buildRequestBody() {
		return new RequestPacketBuilder((byte) 0,
				commandId, context)
				.buildParamPacket(buildParams());
	}

	/**
	 * 设置请求参数
	 */
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);

		NonNullMap<String, String> params = new NonNullMap<String, String>();
		params.putNonNull("IMEI", DeviceUtils.getImei(context));
		// Platform and PlatformVersion are fixed strings, while IMEI and ChannelId are read from
		// the device and the context.
		params.putNonNull("Platform", "8");
		params.putNonNull("PlatformVersion", "3.2.6.4");
		params.putNonNull("ChannelId",
				ChannelIdProvider.getChannelId(context));

		return params;
	}
}
