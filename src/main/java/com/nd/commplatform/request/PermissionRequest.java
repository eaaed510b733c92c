/*
 * Exchanges a user's friend-add and password permission flags with the server through command 10
 * and passes an NdPermission to the callback. requestPermission saves four optional strings,
 * creates a NetHandler with listeners keyed to the current requestId, and sends only the non-null
 * parameters. On completion, verifyCallStack parses the reply. For result 0, handlePermission
 * turns each recognised string flag into typed fields and also switches the password setting on
 * ServiceClient. Other server codes reach the callback with a null payload, and local failures
 * arrive as -1, -2 or -3.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NDCanPayPassword;
import com.nd.commplatform.entry.NdAddFriendPermission;
import com.nd.commplatform.entry.NdPermission;

import java.util.HashMap;

/**
 * Typed with NdPermission, which is the payload handlePermission passes to notifyResult on
 * success.
 */
public class PermissionRequest extends GuardedRequest<NdPermission> {
	private final short commandId = 10;
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();

	private NetHandler requestHandler;
	private int requestId;
	private ResponsePacket2 response;

	/**
	 * Each of these four may be null; buildParams leaves null ones out of the request.
	 */
	private String uin;
	private String canAdd;
	private String canPayPassword;
	private String canPassword;

	public int requestPermission(String uin, String canAdd, String canPayPassword,
			String canPassword, Context context, NdCallbackListener<NdPermission> callback) {
		this.uin = uin;
		this.canAdd = canAdd;
		this.canPayPassword = canPayPassword;
		this.canPassword = canPassword;
		this.context = context;
		this.callback = callback;
		registerListeners();
		// registerListeners has already sent -1 to the callback in this case.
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
					// Events carrying an id other than the latest send are ignored.
					if (requestId == PermissionRequest.this.requestId) {
						verifyCallStack(requestId);
					}
				}
			});
			requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int requestId, int resultCode) {
					if (resultCode != 0) {
						if (requestId == PermissionRequest.this.requestId) {
							notifyResult(response, -2, null);
						}
					}
				}
			});
			requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
				@Override
				public void onError(int requestId, int resultCode, Exception e) {
					if (requestId == PermissionRequest.this.requestId) {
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
		// The buffer is kept in a local because removeRequest drops its map entry.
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

		// Code 2 clears the cached login flag and session id before reporting; every nonzero code
		// reaches the callback with a null payload.
		int resultCode = response.getSessionId();
		switch (resultCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			handlePermission(resultCode);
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

	private void handlePermission(int resultCode) {
		NdPermission permission = new NdPermission();

		String sCanAdd = response.getStringField("CanAdd");
		// When CanAdd is present, an add-friend entry for the requested uin is attached. This
		// happens even if the value is not "0", "1" or "2", in which case setCanAddFriend is never
		// called.
		if (sCanAdd != null) {
			NdAddFriendPermission canAdd = new NdAddFriendPermission();
			canAdd.setUin(uin);
			if (sCanAdd.equals("0")) {
				canAdd.setCanAddFriend(0);
			} else if (sCanAdd.equals("1")) {
				canAdd.setCanAddFriend(1);
			} else if (sCanAdd.equals("2")) {
				canAdd.setCanAddFriend(2);
			}

			permission.setAddFriendPermission(canAdd);
		}

		String sCanPayPassword = response.getStringField("CanPayPassword");
		// Only "0" or "1" creates an NDCanPayPassword; any other value, or a missing field, leaves
		// it unset.
		if (sCanPayPassword != null) {
			if (sCanPayPassword.equals("0")) {
				NDCanPayPassword canPayPassword = new NDCanPayPassword(0);
				permission.setCanPayPassword(canPayPassword);
			} else if (sCanPayPassword.equals("1")) {
				NDCanPayPassword canPayPassword = new NDCanPayPassword(1);
				permission.setCanPayPassword(canPayPassword);
			}
		}

		String sCanPassword = response.getStringField("CanPassword");
		// Besides recording the flag, "0" or "1" updates the shared ServiceClient instance, so the
		// setting outlives this callback; other values change neither.
		if (sCanPassword != null) {
			if (sCanPassword.equals("0")) {
				permission.setCanPassword(0);
				ServiceClient.getInstance().setPasswordEnabled(false);
			} else if (sCanPassword.equals("1")) {
				permission.setCanPassword(1);
				ServiceClient.getInstance().setPasswordEnabled(true);
			}
		}

		notifyResult(response, resultCode, permission);
	}

	/**
	 * Cancel failures are printed and ignored.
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

		// Null inputs are skipped. For example, uin "42" with the other three null yields a single
		// Uin parameter.
		if (uin != null)
			postValues.putNonNull("Uin", uin);

		if (canAdd != null)
			postValues.putNonNull("CanAdd", canAdd);

		if (canPayPassword != null)
			postValues.putNonNull("CanPayPassword", canPayPassword);

		if (canPassword != null)
			postValues.putNonNull("CanPassword", canPassword);

		return postValues;
	}
}
