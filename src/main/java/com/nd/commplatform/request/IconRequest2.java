/*
 * Fetches an application icon by app id and checksum and hands an NdIcon to the callback. request
 * saves its arguments, registerCallbacks creates a NetHandler only on a Looper thread and wires
 * its listeners, and sendRequest posts the packet and files the reply buffer under the returned
 * id. On the matching state event, verifyCallStack cancels the request, parses the buffer and logs
 * the result code, and then deliverIcon builds the icon from the reply. Local failures are
 * reported with -1, -2 or -3 and no icon.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;

import java.util.HashMap;

/**
 * 获取应用Icon
 */
public class IconRequest2 extends GuardedRequest {
	/**
	 * 请求的业务命令码
	 */
	private final short commandId = 14;
	private String appId;
	private String checkSum;
	private int requestId;
	private NetHandler requestTask;
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private ResponsePacket2 response;

	public int request(String appId, String checkSum, Context context,
			NdCallbackListener callback) {
		// appId and checkSum are kept in fields because buildParams and deliverIcon read them
		// later.
		this.appId = appId;
		this.checkSum = checkSum;
		this.context = context;
		this.callback = callback;

		registerCallbacks();
		if (requestTask == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerCallbacks() {
		if (Looper.myLooper() != null)
			requestTask = new NetHandler();
		// No Looper means no NetHandler. The callback then gets -1, and nothing is sent.
		if (requestTask == null) {
			notifyResult(response, -1, null);
			return;
		}
		requestTask.setOnStateListener(new NetHandler.OnStateListener() {
			public void onState(int requestCode, int readBytes) {
				// State events for any other request id are dropped, so only the latest send is
				// handled.
				if (requestCode != requestId) {
					return;
				}

				verifyCallStack(requestCode);
			}
		});
		requestTask.setOnStartListener(new NetHandler.OnStartListener() {
			public void onStart(int requestCode, int allBytes) {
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
				// Only errors of a non-zero type end the request, with -2; a type of 0 is ignored.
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

		// The packet's session id field serves as the result code; code 2 also logs the session
		// out by clearing SessionState.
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
		// Every reply that parses, whether it succeeded or not, reaches the callback through
		// deliverIcon together with an NdIcon.
		deliverIcon(resultCode);
	}
	
	/**
	 * 根据结果码组装NdIcon并回调
	 * @param resultCode 服务端返回的结果码
	 */
	private void deliverIcon(int resultCode){
		
		// The icon starts with no image and keeps none unless the reply carries usable data.
		NdIcon icon = new NdIcon();
		icon.setImg(null);
		
		// Only code 0 reads IconData and CheckSum; any other code gives an icon with just its
		// dimension and id set.
		if (resultCode == 0) {
			String content = response.getStringField("IconData");
			String tempCheckSum = response.getStringField("CheckSum");
			// The image is decoded only if the checksum is present and is not the fixed all-f
			// string, and the content is non-null and not blank. For example, a blank IconData
			// still stores the returned checksum but leaves the image null.
			if (tempCheckSum != null
					&& !tempCheckSum.equals("ffffffffffffffffffffffffffffffff")
					&& content != null
					&& !content.trim().equals("".trim())) {
				// IconData is Base64 text; the decoded bytes go to DeviceUtils.decodeBytes to
				// build the image.
				byte[] bytes = Base64Util.decode(content);
				icon.setImg(DeviceUtils.decodeBytes(bytes));
			}

			icon.setCheckSum(tempCheckSum);
		}
		// The dimension is always set to 1 and the id to the requested appId, whatever the result
		// code.
		icon.setDimension(1);
		icon.setId(appId);

		notifyResult(response, resultCode, icon);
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
		// The client's current checksum is sent along with the app id.
		params.putNonNull("CheckSum", checkSum);
		params.putNonNull("AppId", appId);

		return params;
	}
}
