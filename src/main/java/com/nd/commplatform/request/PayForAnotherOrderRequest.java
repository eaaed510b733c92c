/*
 * Sends an order serial with command 107 to the payment server and delivers the
 * NdPayForAnotherOrder built from the reply. request stores the serial, setupCallbacks binds a
 * NetHandler when the calling thread has a Looper, and sendRequest posts the body and keeps the
 * reply buffer under the returned id. On the matching state change verifyCallStack detaches,
 * checks the packet and switches on its code. Code 0 builds the order, code 2 also clears the
 * login state, and other codes pass with no payload.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPayForAnotherOrder;

import java.util.HashMap;


public class PayForAnotherOrderRequest extends GuardedRequest<NdPayForAnotherOrder> {
	private short commandId = 107;
	private String orderSerial;
	private int requestId;
	private ResponsePacket2 response;
	private NetHandler requestHandler;
	/**
	 * Reply buffer per request id, from sendRequest until removeRequest.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	
	public int request(String orderSerial, Context context, NdCallbackListener<NdPayForAnotherOrder> callback){
		this.orderSerial = orderSerial;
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

		// With no Looper, -1 goes to the listener and to the caller, and nothing is sent.
		if (requestHandler == null) {
			notifyResult(response, -1, null);
			return;
		}
		// Listeners test the requestId field when they fire, after sendRequest has set it.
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
				// A nonzero second argument for this request reports -2.
				if (arg2 != 0) {
					if (arg1 == requestId) {
						notifyResult(response, -2,
								null);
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

	private void verifyCallStack(int repId) {
		// Read before removeRequest removes the entry.
		ResponseBuffer rb = pendingRequests.get(repId);

		removeRequest();

		if (rb.getData() == null || rb.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}

		response = new ResponsePacket2(rb.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}

		int errcode = response.getSessionId();
		switch (errcode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			deliverOrder(errcode);
			break;
		case 2:
			FileLogger.error(tag, "this error code is "
					+ errcode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			notifyResult(response, errcode, null);
			break;
		default:
			FileLogger.error(tag, "this error code is "
					+ errcode, context);
			notifyResult(response, errcode, null);
			break;
		}
	}
	
	private void deliverOrder(int errcode){
		// A missing or unparsable JSON body is reported as invalid data.
		NdPayForAnotherOrder order = null;
		// A constructor exception turns a code-0 reply into -3 with no payload, so the listener
		// never gets a null order with code 0.
		try {
			order = new NdPayForAnotherOrder(response.getJsonBody());
		} catch (Exception e) {
			e.printStackTrace();
			notifyResult(response, -3, null);
			return;
		}
		notifyResult(response, errcode, order);
	}
	
	private void removeRequest(){
		try {
			// Detach errors are printed and ignored.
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
				ServerConfigCache.getInstance().lookupString(commandId, ServerKind.PAYMENT),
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

		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 2, commandId, context);
		HashMap<String, String> params = buildParams();
		byts = builder.buildBodyPacket(params);
		return byts;
	}
	
	private HashMap<String, String> buildParams(){
		FileLogger.debug("TAG", "Set request parameters!", context);
		HashMap<String, String> params = new HashMap<String, String>();
		// Only OrderSerial is sent; a null serial is put into the map as null.
		params.put("OrderSerial", orderSerial);
		return params;
	}
}
