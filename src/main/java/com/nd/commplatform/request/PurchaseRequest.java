/*
 * Asks the server whether a product can be bought and, if it can, returns its order serial in an
 * NdReqPurchaseResultInfo through the callback. requestPurchase stores the app, product, count and
 * optional extra parameter. registerListeners builds a NetHandler when the thread has a Looper,
 * and sendRequest submits the packet and keeps its ResponseBuffer by request id. The state event
 * runs verifyCallStack, which validates the reply and hands status 0 to parsePurchaseResult, and
 * the body is packed with header byte 2.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdReqPurchaseResultInfo;

import java.util.HashMap;

public class PurchaseRequest extends GuardedRequest {
	
	/**
	 * Shared by the URL lookup and the packet header, so both always name the same command.
	 */
	private final short cmdCode = 0x25C;
	private int appId;
	private String productId;
	private int buyCount;
	private String extParam;
	private NetHandler requestHelper;
	/**
	 * Filled by sendRequest and emptied by removePending. It is keyed by the id the manager
	 * returned.
	 */
	private HashMap<Integer, ResponseBuffer> pendingResponses = new HashMap<Integer, ResponseBuffer>();
	/**
	 * Listeners act only on events whose id matches this value.
	 */
	private int requestId;
	
	private ResponsePacket2 response;
	
	/**
	 * Returns -1 and sends nothing when the calling thread has no Looper, and otherwise the id
	 * from submitRequest. All fields are set before registerListeners because a -1 failure is
	 * reported from inside it.
	 */
	public int requestPurchase(int appId,
								String productId, 
								int buyCount, 
								String extParam,
								Context context,
								NdCallbackListener<NdReqPurchaseResultInfo> callback) {
		
		this.context = context;
		this.callback = callback;
		this.appId = appId;
		this.productId = productId;
		this.buyCount = buyCount;
		this.extParam = extParam;
		
		registerListeners();
		if (requestHelper == null) {
			return -1;
		}
		
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}
	
	private void registerListeners() {
		if (Looper.myLooper() != null) {
			requestHelper = new NetHandler();
		}
		if (requestHelper == null) {
			notifyResult(response, -1, null);
			return;
		}
		
		requestHelper.setOnStateListener(new NetHandler.OnStateListener() {
			
			@Override
			public void onState(int reqId, int state) {
				// A state event for the current request means the reply buffer is ready. The state
				// value itself is not checked.
				if (reqId == requestId) {
					verifyCallStack(reqId);
				}
				
			}
		});
		
		requestHelper.setOnStartListener(new NetHandler.OnStartListener() {
			
			@Override
			public void onStart(int reqId, int startSize) {
				// Only a nonzero start size on the current request becomes failure -2.
				if (startSize != 0) {
					if (reqId == requestId) {
						notifyResult(response, -2, null);
					}
				}

			}
		});
		
		requestHelper.setOnErrorListener(new NetHandler.OnErrorListener() {
			
			@Override
			public void onError(int reqId, int state, Exception e) {
				// State 0 is ignored, and any other error state for the current id becomes -2.
				if (reqId == requestId && state != 0) {
					notifyResult(response, -2, null);
				}				
			}
		});
		
	}
	
	/**
	 * The buffer is read before removePending drops its entry. Failures are -3 for an empty buffer
	 * or a packet that fails isValid, and only status 0 builds a result object; every other status
	 * passes null.
	 */
	private void verifyCallStack(int reqId) {
		final ResponseBuffer buffer = pendingResponses.get(reqId);
		removePending();
		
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
		
		int errorCode = response.getSessionId(); 
		switch (errorCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);	
			parsePurchaseResult(errorCode);
			break; 
		case 2:
			FileLogger.error(tag, "this error code is " + errorCode, context);
			// error code 2 clears the cached session state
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
	
	/**
	 * CanBuy starts false, and only the exact text "1" sets it true. For example, "1" leads to
	 * OrderSerial being read, while "0", blank, null or "yes" all count as refusal and fill
	 * ErrDesc and ErrCode instead.
	 */
	private void parsePurchaseResult(int errorCode) {
		NdReqPurchaseResultInfo result = new NdReqPurchaseResultInfo();
		
		String canBuy = response.getStringField("CanBuy");
		result.setCanBuy(false);
		if (canBuy != null && !canBuy.trim().equals("".trim())) {
			if (canBuy.equals("1")) {
				result.setCanBuy(true);
			} else if (canBuy.equals("0")) {				
				result.setCanBuy(false);
			}			
		}
		if (!result.isCanBuy()) {
			result.setErrDesc(response.getStringField("ErrDesc"));
			// A missing or non-numeric ErrCode makes parseInt throw. The exception is printed and
			// the error code is left unset, while ErrDesc is already filled.
			try {
				result.setErrCode(Integer.parseInt(response.getStringField("ErrCode")));
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		if (result.isCanBuy()) {
			result.setOrderSerial(response.getStringField("OrderSerial"));
		}
	
		notifyResult(response, errorCode, result);
	}
	
	/**
	 * Exceptions while detaching are printed and swallowed so that parsing still runs.
	 */
	private void removePending() {
		try {
			HttpRequestManager.getInstance().detachHandler(requestId,
					requestHelper);
			pendingResponses.remove(Integer.valueOf(requestId)); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * The buffer is stored under the id only after submitRequest has returned it.
	 */
	private int sendRequest() {
		ResponseBuffer buffer = new ResponseBuffer();
		requestId = HttpRequestManager.getInstance().submitRequest(
                ServerConfigCache.getInstance().getRequestUrl(cmdCode,
                        ServiceConfig.baseUrl),
                buildRequestBody(), buffer, null, requestHelper, context);
		pendingResponses.put(Integer.valueOf(requestId), buffer);
		return this.requestId;
	}
	
	private byte[] buildRequestBody() {
		// Uses header byte 2, while the category, purchased-list and balance requests use 0.
		return new RequestPacketBuilder((byte) 2, cmdCode, context).buildBodyPacket(buildParams()); 
	}
	
	/**
	 * BuyCount goes as decimal text, so 3 becomes "3". ProductId is put even when null, but
	 * ExtParam is left out of the map entirely when null.
	 */
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("AppId", String.valueOf(appId));
		params.put("ProductId", productId);
		params.put("BuyCount", String.valueOf(buyCount));
		if (extParam != null) {
			params.put("ExtParam", extParam);
		}
		
		return params;
	}
}
