/*
 * Asks the server whether a newer version of an app exists and passes an NdNewAppVersionInfo to
 * the callback. requestAppVersion stores the inputs and reads the installed versionName. It then
 * creates a NetHandler whose listeners route each outcome, and sends a command-15 packet built
 * from buildParams. When the state listener fires for the current requestId, verifyCallStack
 * parses the buffered bytes into a ResponsePacket2. On result 0, handleAppVersion copies the
 * reply's fields into the info object. Local failures reach the callback as -1 (no Looper on the
 * calling thread), -2 (a start or error event with a nonzero code) or -3 (an empty or invalid
 * reply).
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdNewAppVersionInfo;
import com.nd.commplatform.entry.NdSmartUpdateInfo;

import java.util.HashMap;

import org.json.JSONObject;

public class AppVersionRequest extends GuardedRequest {
	/**
	 * Command number used both for the server address lookup and for the packet header, so the two
	 * stay in step.
	 */
	private final short commandId = 15;
	/**
	 * Maps each sent requestId to the buffer that HttpRequestManager fills; an entry lives from
	 * sendRequest until removeRequest drops it.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();

	private NetHandler requestHandler;
	/**
	 * Id of the latest send; every listener compares incoming ids against it, so events for any
	 * other id are ignored.
	 */
	private int requestId;
	private ResponsePacket2 response;

	private String appIdentifier;
	private String osVersion;
	private String appVersion;
	private String bundleVersion;

	public int requestAppVersion(
			String appIdentifier,
			String osVersion,
			String appVersion,
			Context context,
			NdCallbackListener<NdNewAppVersionInfo> callback) {

		this.appIdentifier = appIdentifier;
		this.osVersion = osVersion;
		this.appVersion = appVersion;

		// Reset first, so a missing package or a null or empty versionName leaves an empty string,
		// which buildParams then omits.
		bundleVersion = "";
		try {
			// appIdentifier is looked up as an installed package name; if no such package exists,
			// the catch leaves bundleVersion empty.
			PackageInfo info = context.getPackageManager().getPackageInfo(appIdentifier, 0);
			bundleVersion = info.versionName;
			bundleVersion = TextUtils.isEmpty(bundleVersion) ? "" : bundleVersion;
		} catch (PackageManager.NameNotFoundException e) {
			/* ignore */
		}

		this.context = context;
		this.callback = callback;
		// Must run before sendRequest, because the handler it creates is passed to
		// HttpRequestManager and needs its listeners in place before events arrive.
		registerListeners();
		// A null handler means registerListeners has already reported -1 to the callback, so the
		// caller also gets -1 and nothing is sent.
		if (requestHandler == null) {
			return -1;
		}

		FileLogger.debug(tag, "begin request data!", context);

		return sendRequest();
	}

	/**
	 * Creates a NetHandler only when the calling thread has a Looper, then wires three listeners
	 * that act only on events for the current requestId.
	 */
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
					// Any state event for the current request is treated as completion and handed
					// to verifyCallStack.
					if (requestId == AppVersionRequest.this.requestId) {
						verifyCallStack(requestId);
					}
				}
			});
			requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
				@Override
				public void onStart(int requestId, int resultCode) {
					if (resultCode != 0) {
						if (requestId == AppVersionRequest.this.requestId) {
							notifyResult(response, -2, null);
						}
					}
				}
			});
			requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
				@Override
				public void onError(int requestId, int resultCode, Exception e) {
					if (requestId == AppVersionRequest.this.requestId) {
						if (resultCode != 0) {
							notifyResult(response, -2, null);
						}
					}
				}
			});
		}
	}

	/**
	 * Parses the finished reply. It first cancels and unregisters the request while keeping the
	 * buffer in a local, then checks the bytes and dispatches on the code.
	 */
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

		// The value read through getSessionId serves as the server result code: 0 is success, 2
		// also clears the cached login, and any other code is passed through unchanged.
		int resultCode = response.getSessionId();
		switch (resultCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			handleAppVersion(resultCode);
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

	private void handleAppVersion(int resultCode) {
		NdNewAppVersionInfo info = new NdNewAppVersionInfo();
		info.setNewVersion(response.getStringField("AppVersion"));
		info.setNewVersionUrl(response.getStringField("UpdateUrl"));
		String strUpdateType = response.getStringField("MustUpdate");
		// A blank or missing MustUpdate means 0. For example, " " trims to "" and gives 0, while
		// "1" gives 1.
		if (strUpdateType != null && !strUpdateType.trim().equals("".trim())) {
			info.setUpdateType(Integer.parseInt(strUpdateType));
		} else {
			info.setUpdateType(0);
		}
		String appProductName = response.getStringField("AppName");
		info.setAppName(appProductName);

		String updateLog = response.getStringField("UpdateLog");
		info.setUpdateLog(updateLog);

		String notify = response.getStringField("Notify");
		// A whitespace-only notice is turned into null, so the caller has one empty case to test.
		if (notify == null || notify.trim().equals("".trim())) {
			notify = null;
		}
		info.setNotify(notify);

		String softSize = response.getStringField("SoftSize");
		// SoftSize is set only when non-blank; otherwise the info keeps its default.
		if ((softSize != null) && (!softSize.trim().equals("".trim()))
				&& (softSize.length() > 0)) {
			info.setSoftSize(Integer.parseInt(softSize));
		}

		JSONObject jsonResponse = response.getJsonBody();
		// SmartUpdate is optional: a missing key and a non-object value both leave the
		// smart-update info unset.
		if (jsonResponse != null && jsonResponse.has("SmartUpdate")) {
			JSONObject jsonSmartUpdate = jsonResponse.optJSONObject("SmartUpdate");
			if (jsonSmartUpdate != null) {
				info.setSmartUpdateInfo(new NdSmartUpdateInfo(jsonSmartUpdate));
			}
		}

		Log.d("req", "success");
		notifyResult(response, resultCode, info);
	}

	/**
	 * Cancelling and dropping the map entry share one try block; an exception is printed and
	 * swallowed, so parsing still continues.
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
		// The endpoint is resolved from the server config by command number and service key; the
		// returned id becomes the current requestId and keys the buffer.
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

		// Fixed Platform and PlatformVersion values go with every request; IsDebug is added when
		// either debug flag in SessionState is set.
		postValues.putNonNull("Platform", "8");
		postValues.putNonNull("AppIdentifier", appIdentifier);
		postValues.putNonNull("OsVersion", osVersion);
		postValues.putNonNull("AppVersion", appVersion);
		if (!TextUtils.isEmpty(bundleVersion)) {
			postValues.putNonNull("BundleVersion", bundleVersion);
		}

		if (SessionState.debugLog || SessionState.debugMode) {
			postValues.putNonNull("IsDebug", "1");
		}

		postValues.putNonNull("ChannelId", ChannelIdProvider.getChannelId(context));

		postValues.putNonNull("PlatformVersion", "3.2.6.4");

		return postValues;
	}
}
