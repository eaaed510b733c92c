/*
 * Sends a user's profile fields to the server through command 8 and reports the outcome code to
 * the callback with no payload. requestUpdateUserInfo keeps the NdUserInfo, which buildParams
 * reads when the packet is built and verifyCallStack reads again on success. After the NetHandler
 * reports the current requestId, the reply is parsed. Result 0 copies the sent nickname into
 * SessionState, result 2 clears the cached login, and every parsed code then goes to one
 * notifyResult call. Local failures are -1 (no Looper), -2 (a start or error event) and -3 (an
 * empty or invalid reply).
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdSex;
import com.nd.commplatform.entry.NdUserInfo;

import java.util.HashMap;

public class UpdateUserInfoRequest extends GuardedRequest {
	private final short commandId = 8;
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();

	private NetHandler requestHandler;
	private int requestId;
	private ResponsePacket2 response;

	/**
	 * The profile being sent; it is read again on success, so changes made to it before the reply
	 * would reach SessionState.
	 */
	private NdUserInfo userInfo;

	public int requestUpdateUserInfo(NdUserInfo info, Context context, NdCallbackListener callback) {
		this.userInfo = info;
		this.context = context;
		this.callback = callback;
		registerListeners();
		// registerListeners has already sent -1 to the callback.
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
					if (requestId == UpdateUserInfoRequest.this.requestId) {
						verifyCallStack(requestId);
					}
				}
			});
			requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int requestId, int resultCode) {
					if (resultCode != 0) {
						if (requestId == UpdateUserInfoRequest.this.requestId) {
							notifyResult(response, -2, null);
						}
					}
				}
			});
			requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
				@Override
				public void onError(int requestId, int resultCode, Exception e) {
					if (requestId == UpdateUserInfoRequest.this.requestId) {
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

		int resultCode = response.getSessionId();
		switch (resultCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			// The nickname comes from the submitted NdUserInfo, not from the reply; a null one
			// leaves the cached name alone.
			String nickname = this.userInfo.getNickName();
			if (nickname != null) {
				SessionState.nickName = this.userInfo.getNickName();
			}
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

		// Reached for every parsed reply, so the callback gets the server code with a null
		// payload.
		notifyResult(response, resultCode, null);
	}

	/**
	 * Cancel exceptions are printed and ignored, so the reply is still processed.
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

		postValues.putNonNull("NickName", userInfo.getNickName());
		postValues.putNonNull("BornYear", userInfo.getBornYear());
		postValues.putNonNull("BornMonth", userInfo.getBornMonth());
		postValues.putNonNull("BornDay", userInfo.getBornDay());

		// Sex is encoded as "1" for Male, "2" for Female and "0" for any other value; a null sex
		// omits the Sex key.
		NdSex sex = userInfo.getSex();
		if (sex != null) {
			String strSex = "0";
			if (NdSex.Male == sex) {
				strSex = "1";
			} else if (NdSex.Female == sex) {
				strSex = "2";
			}
			postValues.putNonNull("Sex", strSex);
		}

		postValues.putNonNull("Province", userInfo.getProvince());
		postValues.putNonNull("City", userInfo.getCity());
		postValues.putNonNull("TrueName", userInfo.getTrueName());

		return postValues;
	}
}
