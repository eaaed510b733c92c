/*
 * Downloads version data from ServiceConfig.updateUrl and gives the callback a map with keys "ver"
 * and "data". It posts no request body and parses the reply as plain UTF-8 JSON instead of a
 * ResponsePacket2. requestVersion stores the inputs, registerListeners builds the NetHandler and
 * its listeners, and sendRequest posts and keeps the buffer by id. Failures report -1 with no
 * Looper, -2 on start or network errors, and -3 for an empty body or text that is not JSON.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionRequest extends GuardedRequest {
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private int requestId;
	private NetHandler dispatcher;
	private ResponsePacket2 response;
	/**
	 * The context is kept here and read only by sendRequest; the inherited context field is not
	 * set by this class.
	 */
	private Context context3;

	public int requestVersion(Context context,
			NdCallbackListener<HashMap<String, String>> cb) {
		context3 = context;
		this.callback = cb;
		registerListeners();
		if (dispatcher == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerListeners() {
		if (Looper.myLooper() != null) {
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

	/**
	 * Returns null both for a missing key and for a JSON null, so {"Ver":"2"} yields "2" for Ver
	 * and null for Data.
	 */
	private String getJsonString(JSONObject json, String key) {
		String result = null;
		if (json!=null&&!json.isNull(key)) {
			try {
				result = json.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
		
	}

	private void verifyCallStack(int reqId) {
		ResponseBuffer buf = pendingRequests.get(reqId);
		// The buffer is taken from the map before releaseRequest drops it.
		releaseRequest();
		byte[] result = buf.getData();
		if (result == null || result.length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		byte[] buffer = buf.getData();
		try {
			String strDate = new String(buffer, "utf-8");
			// Body that is not valid JSON ends in the catch below, which reports -3.
			JSONObject json = new JSONObject(strDate);
			String ver = getJsonString(json, "Ver");
			String data = getJsonString(json, "Data");
			HashMap<String, String> dataMap = new HashMap<String, String>();
			// The map uses lowercase keys unlike the JSON names, and either value may be null when
			// the field was absent.
			dataMap.put("ver", ver);
			dataMap.put("data", data);
			notifyResult(response, 0, dataMap);
		} catch (JSONException e) {
			e.printStackTrace();
			notifyResult(response, -3, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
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
		requestId = instance.postRequest(ServiceConfig.updateUrl, buf, null,
				dispatcher, context3);
		pendingRequests.put(requestId, buf);
		return requestId;
	}
}
