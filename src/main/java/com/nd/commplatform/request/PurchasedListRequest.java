/*
 * Fetches one page of the products the user has bought and delivers an NdPageList of
 * NdPurchasedProductInfo with the server's total count. The caller's NdPagination supplies PageNo
 * and PageSize for the request body and is attached unchanged to the resulting page.
 * registerListeners wires a NetHandler, sendRequest stores the ResponseBuffer by id, and the state
 * event runs verifyCallStack, which calls parsePurchasedList on status 0. Each entry's fee type
 * bits choose which auth fields are read, and parseAuthInfo adds the Limited flag to each auth
 * info it fills.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdProductAuthInfo;
import com.nd.commplatform.entry.NdPurchasedProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedListRequest extends GuardedRequest {
	
	private final short cmdCode = 0x25E;
	private int appId;
	private NetHandler requestHelper;
	private HashMap<Integer, ResponseBuffer> pendingResponses = new HashMap<Integer, ResponseBuffer>();
	private int requestId;
	/**
	 * Must be non-null, because buildParams reads its page index and size and the same object is
	 * placed in the result by createPageList.
	 */
	private NdPagination pagination;
	
	private ResponsePacket2 response;
	
	/**
	 * Returns -1 and sends nothing when no Looper exists on the calling thread, and otherwise the
	 * id from submitRequest.
	 */
	public int requestPurchasedList(int appId,
									NdPagination pagination,
									Context context,
									NdCallbackListener<NdPageList<NdPurchasedProductInfo>> callback) {
		
		this.context = context;
		this.callback = callback;
		this.appId = appId;
		this.pagination = pagination;
		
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
	 * The buffer is fetched before removePending drops it. -3 covers an empty or invalid reply,
	 * and only status 0 produces a page list.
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
			parsePurchasedList(errorCode);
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
	 * Unlike the category parser, this list is always non-null; it is empty when AuthList is
	 * missing or empty. A JSON error while reading an entry's ProductId, ProductName or FeeType
	 * skips that entry only.
	 */
	private void parsePurchasedList(int errorCode) {
		List<NdPurchasedProductInfo> list = new ArrayList<NdPurchasedProductInfo>();
		JSONArray jsonItemList = response.getArrayField("AuthList");
		if (jsonItemList != null && jsonItemList.length() > 0) {
			int length = jsonItemList.length();
			for (int i = 0; i < length; i++) {
				try {
					JSONObject jsonItem = jsonItemList.getJSONObject(i);
					
					NdPurchasedProductInfo productItemInfo = new NdPurchasedProductInfo();
					productItemInfo.setProductId(jsonItem.getString("ProductId"));
					productItemInfo.setProductName(jsonItem.getString("ProductName"));
					int feeType = jsonItem.getInt("FeeType");
					// Only the first matching bit runs. For example, 6 (2+4) takes the start/end
					// time branch, 5 (4+1) takes the count-only branch, 1 takes the last branch,
					// and 8 matches none, so the entry is listed with no auth info.
					productItemInfo.setFeeType(feeType);
					// fee type is a bit set: 2, then 4, then 1 decide how the auth info is read
					if ((feeType & 2) != 0) {
						try {
							// In this branch a missing AuthInfo or RemainCnt is caught locally, so
							// the product is still listed without auth info.
							JSONObject jsonAuthInfo = jsonItem.getJSONObject("AuthInfo");
							
							NdProductAuthInfo authInfo = new NdProductAuthInfo();
							
							String remainCnt = jsonAuthInfo.getString("RemainCnt");
							if (remainCnt != null && !remainCnt.trim().equals("".trim())) {
								authInfo.setRemainCnt(Integer.parseInt(remainCnt));
							}
							String startTime = jsonAuthInfo.optString("StartTime", null);
							// Start and end times are kept only when present and not the literal
							// text "null"; otherwise they stay unset.
							if (startTime != null && !"null".equals(startTime.trim())) {
								authInfo.setStartTime(startTime);
							}
							String endTime = jsonAuthInfo.optString("EndTime", null);
							if (endTime != null && !"null".equals(endTime.trim())) {
								authInfo.setEndTime(endTime);
							}
							
							parseAuthInfo(authInfo, jsonAuthInfo);
							productItemInfo.setProductAuthInfo(authInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if ((feeType & 4) != 0) {
						try {
							// Reads the remaining count but no start or end time. As above, a JSON
							// error still leaves the product in the list.
							JSONObject jsonAuthInfo = jsonItem.getJSONObject("AuthInfo");
							
							NdProductAuthInfo authInfo = new NdProductAuthInfo();
							
							String remainCnt = jsonAuthInfo.getString("RemainCnt");
							if (remainCnt != null && !remainCnt.trim().equals("".trim())) {
								authInfo.setRemainCnt(Integer.parseInt(remainCnt));
							}
							
							parseAuthInfo(authInfo, jsonAuthInfo);
							productItemInfo.setProductAuthInfo(authInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if ((feeType & 1) != 0) {
						// This branch has no inner try, so a missing AuthInfo or Limited goes to
						// the outer handler and the whole entry is dropped from the list.
						JSONObject jsonAuthInfo = jsonItem.getJSONObject("AuthInfo");
						
						NdProductAuthInfo authInfo = new NdProductAuthInfo();
						// RemainCnt is not read for bit 1 and is set to -1 instead.
						authInfo.setRemainCnt(-1);
						
						parseAuthInfo(authInfo, jsonAuthInfo);
						productItemInfo.setProductAuthInfo(authInfo);
					}
					list.add(productItemInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// A missing or blank TotalCount is treated as "0".
		String totalCountStr = response.getStringField("TotalCount");
		if (totalCountStr == null || totalCountStr.trim().equals("".trim())) {
			totalCountStr = "0";
		}
		
		NdPageList<NdPurchasedProductInfo> pl = createPageList();
		pl.setTotalCount(Integer.parseInt(totalCountStr));
		pl.setList(list);
		
		notifyResult(response, errorCode, pl);		
	}
	
	/**
	 * Attaches the same pagination object that supplied PageNo and PageSize to the request.
	 */
	private NdPageList<NdPurchasedProductInfo> createPageList() {
		NdPageList<NdPurchasedProductInfo> pl = new NdPageList<NdPurchasedProductInfo>();
		pl.setPagination(pagination);
		
		return pl;
	}
	
	/**
	 * Any nonzero Limited value, such as 1 or -1, sets usable-on-current-device to true, and 0
	 * sets it to false. A missing key throws JSONException into the caller's handler.
	 */
	private void parseAuthInfo(NdProductAuthInfo info, JSONObject o) throws JSONException {
		boolean limited = o.getInt("Limited") != 0;
		info.setUsableOnCurrentDevice(limited);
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
	 * The id from submitRequest becomes the key for the buffer and the value returned to the
	 * caller.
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
		return new RequestPacketBuilder((byte) 0, cmdCode, context).buildBodyPacket(buildParams()); 
	}
	
	/**
	 * Page index and size are sent as decimal text; for example, page 2 of size 20 gives PageNo
	 * "2" and PageSize "20".
	 */
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("AppId", String.valueOf(appId));
		params.put("PageNo", String.valueOf(pagination.getPageIndex()));
		params.put("PageSize", String.valueOf(pagination.getPageSize()));
		
		return params;
	}
}
