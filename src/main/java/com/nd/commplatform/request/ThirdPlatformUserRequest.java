/*
 * Fetches one page of third-platform users for an account type (service code 24) from the
 * third-platform server, and delivers them as an NdPageList. fetchUserPage stores the pagination
 * and account type and registers handler listeners keyed on requestId. It then sends page number
 * and size as parameters. When the reply arrives, verifyCallStack validates it. On code 0 it hands
 * off to deliverUserList, which parses the user array and total count into a list tied to the
 * caller's pagination. Other codes go to the callback with no data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.ThirdPlatformUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPlatformUserRequest extends GuardedRequest {

	private int requestId;
	private int accountType;
	private NdPagination pagination;
	private ResponsePacket2 response;
	/**
	 * Buffers keyed by request id, added on send and removed once the matching state event
	 * arrives.
	 */
	private HashMap<Integer, ResponseBuffer> requests = new HashMap<Integer, ResponseBuffer>();
	private NetHandler dispatcher;

	// 服务码
	private final short serviceCode = 24;

	public ThirdPlatformUserRequest() {
	}

	/**
	 * Returns the request id, or -1 after the callback has received -1 when the calling thread has
	 * no looper. pagination must be non-null because buildParams reads it.
	 */
	public int fetchUserPage(NdPagination pagination, int accountType, Context context, 
			NdCallbackListener<NdPageList<ThirdPlatformUserInfo>> callback) {
		this.accountType = accountType;
		this.pagination = pagination;
		this.context = context;
		this.callback = callback;
		registerCallbacks();
		if (dispatcher == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return submitRequest();
	}

	// handler
	private void registerCallbacks() {
		// A handler can only be created on a thread with a looper.
		if (Looper.myLooper() != null) {
			dispatcher = new NetHandler();
		}
		if (dispatcher == null) {
			notifyResult(response, -1, null);
			return;
		}

		dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
			public void onState(int wselcode, int status) {
				// Events for other ids are ignored.
				if (wselcode == requestId) {
					verifyCallStack(wselcode);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
			public void onStart(int wselcode, int code) {
				if (code != 0 && wselcode == requestId) {
					notifyResult(response, -2, null);
				}
			}
		});
		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {
			public void onError(int wselcode, int code, Exception e) {
				if (wselcode == requestId && code != 0) {
					notifyResult(response, -2, null);
				}
			}
		});
	}

	private void verifyCallStack(int wselcode) {
		ResponseBuffer responseBuffer = requests.get(wselcode);
		// The request is unregistered before the data is inspected, so it is cleared on success
		// and on every failure.
		removeRequest();

		if (responseBuffer.getData() == null || responseBuffer.getData().length == 0) {
			notifyResult(response, -3, null);
		} else {
			response = new ResponsePacket2(responseBuffer.getData());
			if (!response.isValid()) {
				FileLogger.error(tag, "Invalid data!", context);
				notifyResult(response, -3, null);
				return;
			}

			// Only code 0 produces a user list; 2 also clears the stored login state, and other
			// codes arrive with null data.
			int respCode = response.getSessionId();
			switch (respCode) {
			case 0:
				FileLogger.debug(tag, "success request data!", context);
				deliverUserList(respCode);
				break;

			case 2:
				FileLogger.error(tag, "this error code is " + respCode, context);
				SessionState.loggedIn = false;
				SessionState.sessionId = null;
				notifyResult(response, respCode, null);
				break;

			default:
				FileLogger.error(tag, "this error code is " + respCode, context);
				notifyResult(response, respCode, null);
				break;
			}
		}
	}

	private void deliverUserList(int code) {
        List<ThirdPlatformUserInfo> tpList = new ArrayList<ThirdPlatformUserInfo>();
        // A missing or empty array leaves tpList empty, and a page is still delivered.
        JSONArray jsonArray = response.getArrayField("ThirdPlatformUserList");
        if(jsonArray != null && jsonArray.length() > 0) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ThirdPlatformUserInfo tPlatformInfo = new ThirdPlatformUserInfo();
                    // Id, NickName and IconUrl are required; if any is missing, getString throws,
                    // and that one entry is skipped while the loop continues.
                    tPlatformInfo.setId(jsonObject.getString("Id"));
                    tPlatformInfo.setNickName(jsonObject.getString("NickName"));
                    tPlatformInfo.setIconUrl(jsonObject.getString("IconUrl"));
                    // IsInvite is optional and defaults to 0; only the value 1 marks the user as
                    // invited.
                    int isInvite = jsonObject.has("IsInvite") ? jsonObject.getInt("IsInvite") : 0;
                    tPlatformInfo.setInvite((isInvite == 1 ? true : false));
                    tpList.add(tPlatformInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String totalCount = response.getStringField("TotalCount");
        // A missing or blank TotalCount counts as 0. Any other value must be decimal digits, or
        // parseInt throws.
        if (totalCount == null || totalCount.trim().equals("".trim())) {
            totalCount = "0";
        }
        NdPageList<ThirdPlatformUserInfo> resultList = createPageList();
        resultList.setTotalCount(Integer.parseInt(totalCount));
        resultList.setList(tpList);
        notifyResult(response, code, resultList);
	}
	
	private NdPageList<ThirdPlatformUserInfo> createPageList() {
	    // The page carries the same pagination the caller passed in, so the caller can match
	    // results to the page asked for.
	    NdPageList<ThirdPlatformUserInfo> result = new NdPageList<ThirdPlatformUserInfo>();
	    result.setPagination(pagination);
        return result;
    }
	
	private void removeRequest() {
		try {
			HttpRequestManager.getInstance().unregister(requestId, dispatcher);
			requests.remove(requestId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int submitRequest() {
		ResponseBuffer responseBuffer = new ResponseBuffer();
		int wselcode = HttpRequestManager.getInstance().send(
			ServerConfigCache.getInstance().lookupString(serviceCode, ServiceConfig.thirdPlatformServer),
			buildRequestBody(),
			responseBuffer,
			null,
			dispatcher,
			context);
		// Set right after sending because the listeners and the buffer lookup depend on it.
		requestId = wselcode;
		requests.put(requestId, responseBuffer);
		return requestId;
	}

	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0, serviceCode, context);
		return builder.buildParamPacket(buildParams());
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();

		// 设置请求参数
		params.putNonNull("AccountType", String.valueOf(accountType));
		// Page index and size are sent as decimal text; for example, index 2 with size 20 gives
		// PageNo "2" and PageSize "20".
		params.putNonNull("PageNo", String.valueOf(pagination.getPageIndex()));
		params.putNonNull("PageSize", String.valueOf(pagination.getPageSize()));

		return params;
	}
}
