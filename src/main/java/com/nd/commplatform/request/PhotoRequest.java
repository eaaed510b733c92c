/*
 * Fetches one user's head image from the server through command 13 and delivers it to the callback
 * as an NdIcon. requestPhoto records the uin, the photo type and the checksum the caller holds,
 * sends them in one packet, and waits for the NetHandler to report the current requestId.
 * verifyCallStack then parses the reply, logs the code and clears the login state on 2. It always
 * goes on to handleIcon, so every parsed reply yields an icon; the icon has an image only when the
 * code is 0 and usable photo data came back.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;

import java.util.HashMap;

/*从服务器上获取用户头像*/
public class PhotoRequest extends GuardedRequest {

	/**
	 * Command number used for both the address lookup and the packet header.
	 */
	private final short commandId = 13;

	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private NetHandler requestHandler;
	private int requestId;
	private ResponsePacket2 response;

	private String uin;
	private String photoType;
	/**
	 * Checksum the caller already has; it is sent unchanged as the CheckSum parameter.
	 */
	private String checkSum;

	public int requestPhoto(String uin, String photoType, String checkSum, Context context,
			NdCallbackListener callback) {

		this.uin = uin;
		this.photoType = photoType;
		this.checkSum = checkSum;
		this.context = context;
		this.callback = callback;

		registerListeners();
		// The callback has already been told -1.
		if (requestHandler == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerListeners() {
		// A NetHandler is only created on a thread with a Looper; otherwise the callback gets
		// -1 and nothing is sent.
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
					if (requestId == PhotoRequest.this.requestId) {
						verifyCallStack(requestId);
					}
				}
			});
			requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int requestId, int resultCode) {
					if (resultCode != 0) {
						if (requestId == PhotoRequest.this.requestId) {
							notifyResult(response, -2, null);
						}
					}
				}
			});
			requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
				@Override
				public void onError(int requestId, int resultCode, Exception e) {
					if (requestId == PhotoRequest.this.requestId) {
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

		// getSessionId supplies the result code; code 2 also resets SessionState.loggedIn and
		// sessionId.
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

		handleIcon(resultCode);

	}

	/**
	 * 处理头像
	 * @param resultCode
	 */
	private void handleIcon(int resultCode) {
		// bmp stays null unless decoding runs, so error replies and replies without image data
		// still yield an icon with no image.
		Bitmap bmp = null;
		NdIcon icon = new NdIcon();
		icon.setCached(false);
		if (resultCode == 0) {
			String photoData = response.getStringField("PhotoData");
			String checkSum = response.getStringField("CheckSum");
			// A null checksum, or the fixed all-f value, skips decoding, and so does blank
			// PhotoData. Otherwise the Base64 text is decoded and turned into a Bitmap.
			if (checkSum != null && !checkSum.equals("ffffffffffffffffffffffffffffffff")) {
				if (photoData != null && !photoData.trim().equals("".trim())) {
					byte[] data1 = Base64Util.decode(photoData);
					bmp = DeviceUtils.decodeBitmap(data1);
				}
			}
			// The reply's checksum is stored even when decoding was skipped; for nonzero codes it
			// is never set.
			icon.setCheckSum(checkSum);
		}

		// photoType becomes the icon dimension, so "2" gives 2; a null type defaults to 1.
		if (photoType != null) {
			icon.setDimension(Integer.parseInt(photoType));
		} else {
			icon.setDimension(1);
		}

		// The icon id is the requested uin, not a value taken from the reply.
		icon.setId(uin);
		icon.setImg(bmp);
		notifyResult(response, resultCode, icon);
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

	/**
	 * All three fields are passed straight to putNonNull; none is checked here.
	 */
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap postValues = new NonNullMap();

		postValues.putNonNull("Uin", uin);
		postValues.putNonNull("PhotoType", photoType);
		postValues.putNonNull("CheckSum", checkSum);

		return postValues;
	}

}
