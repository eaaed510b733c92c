/*
 * Sends a login with a user name and password and reports a result code to the callback, never any
 * data. requestUserLogin stores the inputs, registerListeners builds the NetHandler and its
 * listeners, and sendRequest posts the packet and keeps its buffer by id. On reply code 0,
 * verifyCallStack passes on the ErrorCode from the reply's JSON body in place of 0. Code 2 clears
 * the login state, and -1, -2 and -3 mark a missing Looper, start or network errors, and empty or
 * invalid data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

import org.json.JSONObject;

public class UserLoginRequest extends GuardedRequest<Object> {
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private int requestId;
	private NetHandler dispatcher;
	private ResponsePacket2 response;
	private String userName;
	private String password;

	/**
	 * Returns the posted request id, or -1 when the thread has no Looper, after the callback has
	 * already been told -1.
	 */
	public int requestUserLogin(String userName, String password,
			Context context, NdCallbackListener callback) {
		this.userName = userName;
		this.password = password;
		this.context = context;
		this.callback = callback;
		registerListeners();
		if (dispatcher == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerListeners() {
		if (Looper.myLooper() == null) {
		} else {
			dispatcher = new NetHandler();
		}
		if (dispatcher == null) {
			notifyResult(response, -1, null);
			return;
		}
		dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int reqId, int code) {
				if (reqId == requestId) {
					verifyCallStack(reqId);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int reqId, int code) {
				if (code != 0) {
					if (reqId == requestId) {
						notifyResult(response,
								-2, null);
					}
				}
			}
		});
		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int reqId, int code, Exception e) {
				if (reqId == requestId) {
					if (code != 0) {
						notifyResult(response,
								-2, null);
					}
				}
			}
		});
	}

	private void verifyCallStack(int reqId) {
		ResponseBuffer buf = pendingRequests.get(reqId);
		// The buffer comes out of the map before releaseRequest removes it, so these lines must
		// keep their order.
		releaseRequest();
		byte[] result = buf.getData();
		if (result == null || result.length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		response = new ResponsePacket2(buf.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		} else {
			int errCode = response.getSessionId();
			switch (errCode) {
			case 0:
			    FileLogger.debug(tag, "success request data!", context);
				JSONObject jsonBody = response.getJsonBody();
				// A reply with code 0 still forwards ErrorCode from its JSON body: {"ErrorCode":5}
				// gives the callback 5, and a body without that field gives 0. getJsonBody must
				// return an object here, since optInt is called on it directly.
				int warnCode = jsonBody.optInt("ErrorCode", 0);
				notifyResult(response, warnCode, null);
				break;
			case 2:// session_id无效错误码
				FileLogger.error(tag, "this error code is " + errCode, context);
				// An invalid session logs the user out and drops the session id before the caller
				// is told.
				SessionState.loggedIn = false;
				SessionState.sessionId = null;
				notifyResult(response, errCode, null);
				break;
			default:
				FileLogger.error(tag, "this error code is " + errCode, context);
				notifyResult(response, errCode, null);
				break;
			}
		}
	}

	private void releaseRequest() {
		try {
			HttpRequestManager instance = HttpRequestManager.getInstance();
			instance.detachHandler(requestId, dispatcher);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		ResponseBuffer buf = new ResponseBuffer();
		HttpRequestManager instance = HttpRequestManager.getInstance();
		ServerConfigCache configCache = ServerConfigCache.getInstance();
		// Key 98 matches the command value passed to RequestPacketBuilder in buildRequestBody.
		requestId = instance.postRequest(configCache.lookupString(
				98, ServiceConfig.urlCommand),
				buildRequestBody(), buf, null, dispatcher, context);
		pendingRequests.put(requestId, buf);
		return requestId;
	}

	/**
	 * build the package of server request
	 * 
	 * @return package of server request
	 */
	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder(
				(byte) 2,
				(short) 98, context);
		return builder.buildParamPacket(buildParams());
	}

	/**
	 * build the params of the request
	 * 
	 * @return HashMap of request params
	 */
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> map = new NonNullMap<String, String>();
		map.putNonNull("UserName", this.userName);
		map.putNonNull("Password", this.password);
		return map;
	}
}
