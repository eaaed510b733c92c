/*
 * Queries the user's virtual currency balance and returns an NdVirtualCurrencyBalance with the
 * currency description and amount. A status-0 reply also updates shared SessionState fields: the
 * pay-password flags and the balance text. registerListeners wires a NetHandler on a Looper
 * thread, sendRequest stores the ResponseBuffer by id, and the state event leads through
 * verifyCallStack to parseBalance. No parameters are sent; the builder's default packet is used.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdVirtualCurrency;
import com.nd.commplatform.entry.NdVirtualCurrencyBalance;

import java.text.DecimalFormat;
import java.util.HashMap;

public class VirtualCurrencyBalanceRequest extends GuardedRequest {
	
	/**
	 * Used both to look up the URL and to build the packet header.
	 */
	private final short cmdCode = 0x26D;
	private NetHandler requestHelper;
	/**
	 * Holds the buffer of the pending submission until verifyCallStack reads it.
	 */
	private HashMap<Integer, ResponseBuffer> pendingResponses = new HashMap<Integer, ResponseBuffer>();
	private int requestId;
	
	private ResponsePacket2 response;
	
	/**
	 * Returns -1 and sends nothing when the calling thread has no Looper, and otherwise the id
	 * from submitRequest.
	 */
	public int requestVirtualCurrencyBalance(Context context,
										NdCallbackListener<NdVirtualCurrencyBalance> callback) {
		
		this.context = context;
		this.callback = callback;
		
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
				// A matching state event means the reply is ready to parse.
				if (reqId == requestId) {
					verifyCallStack(reqId);
				}
				
			}
		});
		
		requestHelper.setOnStartListener(new NetHandler.OnStartListener() {
			
			@Override
			public void onStart(int reqId, int startSize) {
				// A nonzero start size for the current id is reported as -2.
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
				// Only nonzero error states for the current id are reported, as -2.
				if (reqId == requestId && state != 0) {
					notifyResult(response, -2, null);
				}				
			}
		});
		
	}
	
	/**
	 * The buffer is taken before removePending drops it. -3 covers an empty or invalid reply, and
	 * only status 0 reaches parseBalance.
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
			parseBalance(errorCode);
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
	
	private void parseBalance(int errorCode) {
		
		// Stored as the raw text, which may be null.
		SessionState.needCheckPayPassword = response.getStringField("NeedCheckPayPassword");		
		String hasPassword = response.getStringField("HasPassword");
		// A missing HasPassword counts as true. Otherwise only "1" after trimming gives true, so
		// "0" or "yes" give false.
		SessionState.hasPayPassword = hasPassword == null ? true : hasPassword.trim().equals("1");
				
		NdVirtualCurrencyBalance result = new NdVirtualCurrencyBalance();
				
		String currencyName = response.getStringField("Name");
		String ratioStr = response.getStringField("Ratio");
		String currencyUnit = response.getStringField("Unit");

		String type = response.getStringField("Money");
		NdVirtualCurrency.NdVirtualCurrencyType currencyType = NdVirtualCurrency.NdVirtualCurrencyType.BEAN91;
		// Only "1" selects CUSTOM. Null, blank, "0" or any other value keeps BEAN91.
		if (type == null || type.trim().equals("".trim()) || type.equals("0")) {
			currencyType = NdVirtualCurrency.NdVirtualCurrencyType.BEAN91;
		} else if (type.equals("1")) {
			currencyType = NdVirtualCurrency.NdVirtualCurrencyType.CUSTOM;
		}
		NdVirtualCurrency vc = new NdVirtualCurrency();
		vc.setType(currencyType);
		vc.setName(currencyName);
		// Ratio must be numeric text, because parseInt throws on null or non-digits before any
		// result is sent.
		vc.setRatio(Integer.parseInt(ratioStr));
		vc.setUnit(currencyUnit);
		
		result.setCurrency(vc);
		
		
		String balanceStr = response.getStringField("Balance");
		// A non-blank Balance is reformatted to two decimals; for example, "7.5" becomes "7.50"
		// and "3" becomes "3.00". NumberUtil.formatDecimal then receives that text.
		if (balanceStr != null && !balanceStr.trim().equals("".trim())) {
			double balanceValue = Double.parseDouble(balanceStr);
			DecimalFormat df = new DecimalFormat("0.00");
			balanceStr = df.format(balanceValue);
		}
		
		String balance;
        balance = balanceStr;
        // The shared balance text is overwritten even when Balance is missing. In that case it
        // becomes null and the result's balance is left unset.
        SessionState.userBalance = balance;
        if (balance != null && balance.length() > 0)
            result.setBalance(Double.parseDouble(NumberUtil.formatDecimal(balance, 2)));
		
		
		notifyResult(response, errorCode, result);
	}
	
	
	/**
	 * Exceptions while detaching are printed and swallowed so that parsing continues.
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
	 * The buffer is stored under the id only after submitRequest returns it.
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
		// Header byte 0 with the builder's default packet, since this request carries no
		// parameters.
		return new RequestPacketBuilder((byte) 0, cmdCode, context).buildDefaultPacket(); 
	}

}
