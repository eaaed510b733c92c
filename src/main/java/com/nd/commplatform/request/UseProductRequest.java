/*
 * Reports a use of a product and returns an NdProductUseResult with the success flag, fee type and
 * auth info. requestUseProduct stores the app, product, use count and optional extra parameter,
 * wires a NetHandler through registerListeners and submits with sendRequest. The state event runs
 * verifyCallStack, which calls parseUseResult on status 0. Fee type bits decide how AuthInfo is
 * read from the reply body. Before the result is delivered, applyUseSign starts a separate
 * UseSignRequest when the reply carries a UseSign value.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdProductAuthInfo;
import com.nd.commplatform.entry.NdProductUseResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UseProductRequest extends GuardedRequest {
	
	private final short cmdCode = 0x260;
	private int appId;
	private String productId;
	private int useCount;
	private String extParam;
	private NetHandler requestHelper;
	private HashMap<Integer, ResponseBuffer> pendingResponses = new HashMap<Integer, ResponseBuffer>();
	private int requestId;
	
	private ResponsePacket2 response;
	
	/**
	 * Returns the id from submitRequest. All fields are set before registerListeners because it
	 * can report failure -1 directly.
	 */
	public int requestUseProduct(int appId,
								String productId, 
								int useCount, 
								String extParam,
								Context context,
								NdCallbackListener<NdProductUseResult> callback) {
		
		this.context = context;
		this.callback = callback;
		this.appId = appId;
		this.productId = productId;
		this.useCount = useCount;
		this.extParam = extParam;
		
		registerListeners();
		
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
				// A state event for the current id means the reply buffer is ready.
				if (reqId == requestId) {
					verifyCallStack(reqId);
				}
				
			}
		});
		
		requestHelper.setOnStartListener(new NetHandler.OnStartListener() {
			
			@Override
			public void onStart(int reqId, int startSize) {
				// A nonzero start size on the current request is reported as -2.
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
				// Error state 0 is ignored, and other states for the current id become -2.
				if (reqId == requestId && state != 0) {
					notifyResult(response, -2, null);
				}				
			}
		});
		
	}
	
	/**
	 * The buffer is read before removePending deletes its entry. Empty or invalid data gives -3,
	 * and only status 0 reaches parseUseResult.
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
			parseUseResult(errorCode);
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
	 * The success flag is set only for CanUse "1" or "0". Any other text leaves the result
	 * object's own value, and when isSuccess is false ErrDesc is copied over.
	 */
	private void parseUseResult(int errorCode) {
		NdProductUseResult result = new NdProductUseResult();
		
		String canBuy = response.getStringField("CanUse");
		if (canBuy != null && !canBuy.trim().equals("".trim())) {
			if (canBuy.equals("1")) {
				result.setSuccess(true);
			} else if (canBuy.equals("0")) {				
				result.setSuccess(false);
			}			
		}
		if (!result.isSuccess()) {
			result.setErrDesc(response.getStringField("ErrDesc"));
		}
	
		// A null or blank FeeType counts as 0, which matches no bit, so no auth info is attached.
		String ft = response.getStringField("FeeType");
		int feeType = 0;
		if (ft != null && !ft.trim().equals("".trim())) {
			feeType = Integer.parseInt(ft);
		}
		result.setFeeType(feeType);
		
		// fee type is a bit set: 2, then 4, then 1 decide how the auth info is read
		if ((feeType & 2) != 0) {
			// Here AuthInfo comes from the top-level reply body. Each branch catches its own JSON
			// errors, so the result is still delivered, just without auth info.
			try {
				JSONObject jsonAuthInfo = response.getJsonBody().getJSONObject("AuthInfo");
				
				NdProductAuthInfo authInfo = new NdProductAuthInfo();
				
				String remainCnt = jsonAuthInfo.getString("RemainCnt");
				if (remainCnt != null && !remainCnt.trim().equals("".trim())) {
					authInfo.setRemainCnt(Integer.parseInt(remainCnt));
				}
				String startTime = jsonAuthInfo.optString("StartTime", null);
				// Times are kept only when present and not the text "null".
				if (startTime != null && !"null".equals(startTime.trim())) {
					authInfo.setStartTime(startTime);
				}
				String endTime = jsonAuthInfo.optString("EndTime", null);
				if (endTime != null && !"null".equals(endTime.trim())) {
					authInfo.setEndTime(endTime);
				}
				
				parseAuthInfo(authInfo, jsonAuthInfo);
				result.setProductAuthInfo(authInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ((feeType & 4) != 0) {
			try {
				// Bit 4 reads the remaining count but no start or end time.
				JSONObject jsonAuthInfo = response.getJsonBody().getJSONObject("AuthInfo");
				
				NdProductAuthInfo authInfo = new NdProductAuthInfo();
				
				String remainCnt = jsonAuthInfo.getString("RemainCnt");
				if (remainCnt != null && !remainCnt.trim().equals("".trim())) {
					authInfo.setRemainCnt(Integer.parseInt(remainCnt));
				}
				
				parseAuthInfo(authInfo, jsonAuthInfo);
				result.setProductAuthInfo(authInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ((feeType & 1) != 0) {
			try {
				JSONObject jsonAuthInfo = response.getJsonBody().getJSONObject("AuthInfo");
				
				NdProductAuthInfo authInfo = new NdProductAuthInfo();
				// Bit 1 does not read RemainCnt and sets it to -1 instead.
				authInfo.setRemainCnt(-1);
				
				parseAuthInfo(authInfo, jsonAuthInfo);
				result.setProductAuthInfo(authInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
		// Runs before notifyResult, so the sign request is submitted before the caller receives
		// this result. It is given a null callback, so its outcome is not reported here.
		applyUseSign();
		
		notifyResult(response, errorCode, result);
	}
	
	/**
	 * Any nonzero Limited, such as 1, sets usable-on-current-device to true, and 0 sets it to
	 * false. A missing key throws into the branch's catch.
	 */
	private void parseAuthInfo(NdProductAuthInfo info, JSONObject o) throws JSONException {
		boolean limited = o.getInt("Limited") != 0;
		info.setUsableOnCurrentDevice(limited);
	}
	
	/**
	 * Does nothing when UseSign is null or blank. The follow-up request reuses this request's
	 * context.
	 */
	private void applyUseSign() {
		String sign = response.getStringField("UseSign");
		if (sign != null && !sign.trim().equals("".trim())) {
			new UseSignRequest().requestUseSign(sign, context, null);
		}
	}
	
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
	 * The buffer is registered under the id that submitRequest returns.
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
	
	/**
	 * Uses header byte 2, the same as the purchase request.
	 */
	private byte[] buildRequestBody() {
		return new RequestPacketBuilder((byte) 2, cmdCode, context).buildBodyPacket(buildParams()); 
	}
	
	/**
	 * UseCnt is the use count as decimal text. ExtParam is omitted when null, and productId is put
	 * as given.
	 */
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("AppId", String.valueOf(appId));
		params.put("ProductId", productId);
		params.put("UseCnt", String.valueOf(useCount));
		if (extParam != null) {
			params.put("ExtParam", extParam);
		}
		
		return params;
	}
}
