/*
 * Asks the common server, with command 54, for a new-app count since a given time and reports an
 * NdNewAppCount. The flow is request, then setupCallbacks to bind a NetHandler on the calling
 * thread's Looper, then sendRequest, which keeps the reply buffer under the id HttpRequestManager
 * returns. verifyCallStack handles the matching state change: empty or invalid replies give -3 and
 * code 0 parses the count. Any other code, 2 included, is passed on with no payload and leaves the
 * session state as it is.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdNewAppCount;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAppCountRequest extends GuardedRequest {
	private final short commandId = 54;
	private String lastTime;
	private int requestId;
	private ResponsePacket2 response;
	/**
	 * Holds the reply buffer per request id from send until removeRequest.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private NetHandler requestHandler;
	
	public int request(String lastTime, Context context, NdCallbackListener<NdNewAppCount> callback){
		this.lastTime = lastTime;
		this.context = context;
		this.callback = callback;
		setupCallbacks();
		if (requestHandler == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}
	
	private void setupCallbacks() {
		if (Looper.myLooper() != null) {
			requestHandler = new NetHandler();
		}

		// Without a Looper no handler exists; the listener hears -1 and request returns -1 without
		// sending.
		if (requestHandler == null) {
			notifyResult(response, -1, null);
			return;
		}
		// Listeners read requestId when they fire, so they see the id stored after sending.
		requestHandler.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int arg1, int arg2) {
				if (arg1 == requestId)
					verifyCallStack(arg1);
			}
		});
		requestHandler.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int arg1, int arg2) {
				if (arg2 != 0) {
					if (arg1 == requestId) {
						notifyResult(response, -2, null);
					}
				}
			}
		});
		requestHandler.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int arg1, int arg2, Exception arg3) {
				if (arg1 == requestId && arg2 != 0)
					notifyResult(response, -2, null);
			}
		});
	
	}
	
	private void verifyCallStack(int reqId) {
		// Taken before removeRequest drops the entry.
		ResponseBuffer rb = pendingRequests.get(reqId);
		removeRequest();
		if (rb.getData() == null
				|| rb.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		response = new ResponsePacket2(rb.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!",context);
			notifyResult(response, -3, null);
			return;
		}
		// 解析数据
		int errorcode = response.getSessionId();
		switch (errorcode){
			case 0:
				FileLogger.debug(tag, "success request data!", context);
				deliverCount(errorcode);
				break;
			case 2:
				FileLogger.error(tag, "this error code is "+errorcode, context);
				notifyResult(response, errorcode, null);
				break;
			default:
				FileLogger.error(tag, "this error code is "+errorcode, context);
				notifyResult(response, errorcode, null);
				break;
		}
	
	}
	
	/*
	 {"ProductNum":
	 * {"CurrentTime":"4345345",
	 *  "NewProductNum":111}}
	 */
	private void deliverCount(int errorcode){
		NdNewAppCount count = new NdNewAppCount();
		// From the sample reply the listener gets up-to-time "4345345" and count 111. A JSON error
		// is only printed: fields set before it stay, the rest keep NdNewAppCount's defaults, and
		// the code is still 0.
		JSONObject body = response.getJsonBody();
		try {
			JSONObject jsonObject = body.getJSONObject("ProductNum");
			count.setUpToTime(jsonObject.getString("CurrentTime"));
			count.setCount(jsonObject.getInt("NewProductNum"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyResult(response, errorcode, count);
	}
	
	private void removeRequest(){
		try {
			// Failures while detaching are printed and ignored.
			HttpRequestManager.getInstance().detach(
					requestId, requestHandler);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int sendRequest(){
		ResponseBuffer rb = new ResponseBuffer();
		int requestId = 0;

		requestId = HttpRequestManager.getInstance().send(
				ServerConfigCache.getInstance().lookupString(commandId, ServerKind.COMMON),
				buildBody(),
				rb,
				null,
				requestHandler, context);
		
		this.requestId = requestId;
		pendingRequests.put(requestId, rb);
		return requestId;
	}
	
	private byte[] buildBody(){
		byte[] byts = null;
		RequestPacketBuilder builder = new RequestPacketBuilder(
				(byte) 0, commandId, context);
		HashMap<String, String> params = buildParams();
		byts = builder.buildBodyPacket(params);
		return byts;
	}
	
	private HashMap<String, String> buildParams(){
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();
		// The single parameter is lastTime, passed as the caller gave it.
		params.putNonNull("LastTime", lastTime);
		return params;
	}
}
