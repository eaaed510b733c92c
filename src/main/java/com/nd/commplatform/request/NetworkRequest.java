/*
 * Base for one packet request to the service: subclasses set command, type and url, supply
 * buildParams and parseResponse, and call execute. execute keeps the context and listener, builds
 * a new NetHandler with listeners, then submits the encoded packet and records its ResponseBuffer
 * under the returned id. When the handler reports a state for that id, the buffer is decoded and
 * the listener gets -3 for empty or invalid data, or else the packet's serial, with parsed data
 * only for serial 0. A start or error event with a nonzero task type reports -1. requestId and
 * response belong to the instance, so one instance tracks one request at a time.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdMiscCallbackListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkRequest<T> {
	protected final static byte FLAG_ZERO = 0;
	protected final  static byte FLAG_ONE = 1;
	protected final static byte FLAG_TWO = 2;
	protected final static byte FLAG_THREE = 3;
	protected final static byte FLAG_FOUR = 4;
		
	private NetHandler netEngine;
	/**
	 * Buffers keyed by request id; an entry lives from sendRequest until cancelRequest removes it.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests = 
			new HashMap<Integer, ResponseBuffer>();
	private NdCallbackListener<T> callback;
	private Context context;
	private int requestId;
	protected short command;
	protected byte type;
	protected String url;
	private ResponsePacket response;
	
	private void initListeners() {
		netEngine = new NetHandler();
		netEngine.setStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int id, int state) {
				if (id == requestId) {
					decodeResponse(id);
				}
			}
		});
		
		netEngine.setStartListener(new NetHandler.OnStartListener() {
			
			@Override
			public void onStart(int id, int taskType) {
				if (taskType != 0) {
					if (id == requestId) {
						notifyResult(response, -1, null);
					}
				}
			}
		});
		
		netEngine.setFinishListener(new NetHandler.OnFinishListener() {

			@Override
			public void onFinish(int id, int taskType) {
				if (id == requestId) {
				}
			}
		});
		
		netEngine.setErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int id, int taskType, Exception reason) {
				if (id == requestId) {
					if (taskType != 0) {
						notifyResult(response, -1, null);
					}
				}
			}
		});
		
	}
	
	private void cancelRequest() {
		try {
			HttpRequestManager.getInstance().cancelRequest(requestId, netEngine);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The buffer is fetched before cancelRequest because cancelRequest removes it from
	 * pendingRequests. Serial 0 is parsed, serial 2 passes on with no data, and any other serial
	 * goes to onErrorCode first; all of them reach notifyResult with the serial as the code.
	 */
	private void decodeResponse(int requestId) {
		ResponseBuffer buffer = pendingRequests.get(requestId);
		cancelRequest();
		if (buffer.getData()== null || 
				buffer.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		} else {
			response = new ResponsePacket(buffer.getData(), buffer.getData().length);
			if (!response.isValid()) {
				notifyResult(response, -3, null);
			} else {
				int serial = response.getSerial();
				T result = null;
				switch (serial) {
				case 0:
					result = parseResponse(response);
					break;
				case 2:
					break;
				default:
					onErrorCode(serial);
					break;
				}
				notifyResult(response, serial, result);
			}
		}
	}
	
	/**
	 * Hook for subclasses on serials other than 0 and 2; does nothing by default.
	 */
	protected void onErrorCode(int serial) {};
	
	private int sendRequest() {
		ResponseBuffer buffer = new ResponseBuffer();
		requestId = HttpRequestManager.getInstance().submit(getUrl(), buildPayload(), 
				buffer, null, netEngine, context);
		pendingRequests.put(requestId, buffer);
		return requestId;
	}
	
	private String getUrl() {
		return url;
	}
	
	private short getCommand() {
		return command;
	}
	
	
	private byte[] buildPayload() {
		RequestPacket packet = new RequestPacket(getType(), getCommand(), context);
		JSONObject params = null;
		try {
			params = buildParams();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packet.encodeJson(params);
	}
	
	abstract protected JSONObject buildParams();

	protected byte getType() {
		return type;
	}
	
	/**
	 * initListeners runs before sendRequest so the handler passed to submit already has its
	 * listeners; the returned id is also kept in requestId for matching events.
	 */
	protected final int execute(Context context, NdCallbackListener<T> listener) {
		this.context = context;
		this.callback = listener;
		initListeners();
		return sendRequest();
	}

	protected final void notifyResult(ResponsePacket packet, int resultCode, 
			T object) {
		// msg is the packet JSON's Result string, or empty when there is no packet or JSON.
		String msg = "";
		if (packet != null) {
			JSONObject json = packet.getJson();
			if (json != null) {
				msg = json.optString("Result", "");
			}
		}
		// A null or destroyed listener gets nothing, and then the session-invalid notice for code
		// 2 is skipped too.
		if (callback != null && !callback.isDestroy()) {
			callback.setResult(msg);
			callback.callback(resultCode, object);
			if (resultCode == 2) {
				NdMiscCallbackListener.onSessionInvalid();
			}
		}
	}

	
	/**
	 * Example: cmd 4 gives sdkServiceUrl + 4/8, with PAGE_COUNT as the final segment.
	 */
	protected String buildPageUrl(int cmd) {
		return ServiceConfig.sdkServiceUrl + cmd + "/"+GameCenterConstants.PAGE_COUNT;
	}
	
	/**
	 * Returns null for a null object, a missing key or a JSON null.
	 */
	protected static String optString(JSONObject json, String key) {
		if ((json == null) || json.isNull(key)) {
            return null;
        }
        String value = null;
        try {
            value = json.getString(key);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return value;
	}
	
	/**
	 * Returns 0 for a null object, a missing key, a JSON null or a value getInt cannot convert.
	 */
	protected static int optInt(JSONObject json, String key) {
		if (json == null || json.isNull(key)) {
			return 0;
		}
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	protected abstract T parseResponse(ResponsePacket packet);
}
