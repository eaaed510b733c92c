/*
 * Uploads a new portrait image as Base64 through command 12. On success it caches resized copies
 * locally and passes the String returned by HeadIconCache to the callback. requestUploadPortrait
 * keeps the raw bytes, which are used twice. They are encoded into the PhotoData parameter, and
 * after the reply they are decoded into a Bitmap for the cache. verifyCallStack parses the reply
 * and sends result 0 to handleUpload, which saves the returned checksum in SessionState before
 * building the cached entry. Other codes, and -1, -2 or -3 for local failures, reach the callback
 * with a null payload.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class PortraitUploadRequest extends GuardedRequest {
	private final short commandId = 12;
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();

	private NetHandler requestHandler;

	private int requestId;
	private ResponsePacket2 response;
	/**
	 * Raw image bytes are kept from the call until the reply, because handleUpload decodes them
	 * again.
	 */
	private byte[] portraitData;

	public int requestUploadPortrait(byte[] portraitData, Context context, NdCallbackListener callback) {
		this.portraitData = portraitData;
		this.context = context;
		this.callback = callback;

		registerListeners();
		// registerListeners has already reported -1 here.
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
					if (requestId == PortraitUploadRequest.this.requestId) {
						verifyCallStack(requestId);
					}
				}
			});
			requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int requestId, int resultCode) {
					if (resultCode != 0) {
						if (requestId == PortraitUploadRequest.this.requestId) {
							notifyResult(response, -2, null);
						}
					}
				}
			});
			requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
				@Override
				public void onError(int requestId, int resultCode, Exception e) {
					if (requestId == PortraitUploadRequest.this.requestId) {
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
		// The buffer is held locally before removeRequest cancels the request and drops its map
		// entry.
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

		// Code 0 continues to handleUpload, and code 2 also clears the cached login; every other
		// code is returned as is.
		int resultCode = response.getSessionId();
		switch (resultCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			handleUpload(resultCode);
			break;

		case 2:
			FileLogger.error(tag, "this error code is " + resultCode, context);
			// clear the cached login state
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			notifyResult(response, resultCode, null);
			break;
		default:
			FileLogger.error(tag, "this error code is " + resultCode, context);
			notifyResult(response, resultCode, null);
			break;
		}
	}

	private void handleUpload(int resultCode) {
		String checkSum = response.getStringField("CheckSum");
		// The server's checksum replaces SessionState.checkSum before the cache write, so the new
		// portrait is stored under it.
		SessionState.checkSum = checkSum;
		String uri = buildPortraitUrl(checkSum);
		notifyResult(response, resultCode, uri);
	}

	private String buildPortraitUrl(String checkSum) {
		// Decoding happens after the reply, not at upload time. The cache is switched to the
		// portrait namespace and stores the icons under the current user's uin and the new
		// checksum.
		Bitmap bmp = BitmapFactory.decodeByteArray(portraitData, 0, portraitData.length);
		HeadIconCache cache = HeadIconCache.getInstance();
		cache.setNamespace("portrait");
		return cache.saveResizedIcons(SessionState.uin, checkSum, bmp);
	}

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
		// PhotoData is sent only for non-empty bytes; null or empty input sends an empty parameter
		// map.
		if (portraitData != null && portraitData.length > 0) {
			postValues.putNonNull("PhotoData", new String(Base64Util.encode(portraitData)));
		}
		return postValues;
	}

}
