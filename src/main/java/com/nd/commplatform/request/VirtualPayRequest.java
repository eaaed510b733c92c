/*
 * Sends one virtual-pay request for a product and reports the outcome through the inherited
 * notifyResult. startRequest stores the arguments, builds a NetHandler on the calling thread, and
 * posts a service-622 packet whose response lands in a ResponseBuffer kept under the returned
 * session id. When a state event arrives for that id, the buffer is taken out and parsed as a
 * ResponsePacket2; on code 0 it becomes an NdVirtualPayResult. Failures report -1 when no handler
 * could be made, -2 for start or error events, -3 for empty or invalid data, or else the packet's
 * own code.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdVirtualPayResult;

import java.util.HashMap;

public class VirtualPayRequest extends GuardedRequest {

	private NetHandler handler;
	/**
	 * Keyed by session id; an entry lives from sendRequest until verifyCallStack handles that id.
	 */
	private HashMap<Integer, ResponseBuffer> pendingBuffers = new HashMap<Integer, ResponseBuffer>();
	private int requestId;
	/**
	 * Null until a response is parsed, and passed to notifyResult as it is, so early failures
	 * report null.
	 */
	private ResponsePacket2 response;
	private final short serviceId = 622;
	
	private String productId;
	private int productCount;
	private String payDescription;

	public int startRequest(String productId, int productCount, String payDescription,
			             Context context, NdCallbackListener<NdVirtualPayResult> callback) {
		this.context = context;
		this.callback = callback;
		this.productId = productId;
		this.productCount = productCount;
		this.payDescription = payDescription;
		registerHandlers();
		// When this is null, registerHandlers has already reported -1 through notifyResult.
		if (handler == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerHandlers() {
		// A handler can only be created on a thread that has a Looper
		Looper curLooper = Looper.myLooper();
		if (curLooper != null) {
			// Created only when the thread has a Looper, since the no-arg Handler constructor
			// needs one.
			handler = new NetHandler();
		}

		if (handler == null) {
			notifyResult(response, -1, null);
			return;
		}
		handler.setStateListener(new NetHandler.OnStateListener() {

			@Override
			public void onState(int sessionId, int state) {
				// Any state value for the current session triggers parsing; events for other ids
				// are ignored.
				if (sessionId == requestId) {
					verifyCallStack(sessionId);
				}

			}
		});

		handler.setStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int sessionId, int state) {			
				// State 0 is ignored; any other start state for the current session is reported as
				// -2.
				if (state == 0) {
					return;
				}
				if (sessionId == requestId) {
					notifyResult(response, -2, null);
					return;
				}
			}
		});

		handler.setErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int sessionId, int errorCode, Exception e) {			
				if (sessionId == requestId && errorCode != 0) {
					notifyResult(response, -2, null);
				}
			}
		});
	}

	private void verifyCallStack(int requestId) {
		ResponseBuffer buff = pendingBuffers.get(requestId);
		removeRequest();
		// removeRequest has already dropped the map entry, but buff still holds the data read
		// here.
		if (buff.getData() == null || buff.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}
		response = new ResponsePacket2(buff.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}
		// The value read through getSessionId is used as the result code.
		int errorCode = response.getSessionId();
		switch (errorCode) {
		case 0:
			FileLogger.debug(tag,"success request data!", context);
			parseResult(errorCode);
			break;
		// Code 2 also clears the shared login state and session id before it is reported.
		case 2:
			FileLogger.error(tag, "this error code is " + errorCode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			notifyResult(response, errorCode, null);
			break;
		default:
			FileLogger.error(tag, "this error code is " + errorCode, context);
			notifyResult(response, errorCode, null);
			break;
		}
	}

	private void parseResult(int errorCode) {
		NdVirtualPayResult result = new NdVirtualPayResult();
		String canBuyText = response.getStringField("CanBuy");
		result.setCanBuy(false);
		// Only the exact text 1 sets canBuy to true; missing, blank, 0 or any other text leaves it
		// false.
		if (canBuyText != null && !canBuyText.trim().equals("".trim())) {
			if (canBuyText.equals("1")) {
				result.setCanBuy(true);
			} else if (canBuyText.equals("0")) {
				result.setCanBuy(false);
			}
		}
		
		if(!result.isCanBuy()) {
			result.setErrDesc(response.getStringField("ErrDesc"));
			// A missing or non-numeric ErrCode throws here and is only printed, leaving the
			// result's error code at its default.
			try {
				result.setErrorCode(Integer.parseInt(response.getStringField("ErrCode")));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		String balance = response.getStringField("Balance");
		// Stored even when null, overwriting any earlier balance.
		SessionState.userBalance = balance;
		if (balance != null) {
			balance.length();
		}
		
		String orderSerial = response.getStringField("OrderSerial");
		// A missing OrderSerial becomes an empty string, so consumers never see null here.
		result.setOrderSerial(orderSerial == null ? "" : orderSerial);
		notifyResult(response, errorCode, result);
	}

	/**
	 * Re-registers the handler for the current request and drops its pending buffer.
	 */
	private void removeRequest() {
		try {
			HttpRequestManager.getInstance().setHandler(requestId, handler);
			pendingBuffers.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		ResponseBuffer buffer = new ResponseBuffer();
		HttpRequestManager httpManager = HttpRequestManager.getInstance();
		ServerConfigCache cache = ServerConfigCache.getInstance();
		// lookupString receives ServiceConfig.defaultUrl along with service 622, and the URL it
		// returns is the request target.
		requestId = httpManager.request(cache.lookupString(serviceId,
				ServiceConfig.defaultUrl), buildBody(), buffer, null, handler, context);

		// Stored after request returns; because the handler belongs to this thread's Looper, its
		// queued messages for this id are handled only after this line has run.
		pendingBuffers.put((Integer) requestId, buffer);
		return requestId;
	}

	private byte[] buildBody() {
		byte[] data = new RequestPacketBuilder((byte) 2,serviceId, context)
				.buildParamPacket(buildParams());
		return data;
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!",context);

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("ProductId", productId);
		// Sent as decimal text, so a count of 3 becomes "3"; a null PayDescription is left out
		// rather than sent empty.
		data.put("ProductCount", String.valueOf(productCount));
		if(payDescription != null) {
			data.put("PayDescription", payDescription);
		}
		return data;
	}
}
