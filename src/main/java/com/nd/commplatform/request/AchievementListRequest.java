/*
 * Fetches one page of achievements for an app and user, then passes them with the total count to
 * notifyResult. requestAchievementList stores the inputs, and registerListeners ties a NetHandler
 * to the calling thread's Looper. sendRequest then posts AppId, Uin, PageNo and PageSize, keeping
 * the ResponseBuffer in pendingRequests under the returned id. When the handler reports that id
 * finished, verifyCallStack drops the pending entry, checks the packet and either parses
 * AchievementList or forwards the server code. Local failures use negative codes: -1 no Looper, -2
 * network failure, -3 empty or invalid data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppAchieveInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementListRequest extends GuardedRequest {
	/**
	 * Last parsed reply; it is null until a valid packet arrives, so early failure notifications
	 * pass null here.
	 */
	private ResponsePacket2 response;
	/**
	 * Id of the latest request; every listener ignores events that carry any other id.
	 */
	private int requestId;

	/**
	 * Response buffers keyed by request id. sendRequest adds them and removeRequest takes them out
	 * once the reply is handled.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests;

	/**
	 * Used both to look up the service URL in ServerConfigCache and to build the packet in
	 * RequestPacketBuilder.
	 */
	private final short protocolId = 511;

	/**
	 * Created per call only on a thread with a Looper; while it is null the public method returns
	 * -1 without sending.
	 */
	private NetHandler dispatcher;

	private int appId;
	private String uin;
	private NdPagination pagination;

	public AchievementListRequest() {
		pendingRequests = new HashMap<Integer, ResponseBuffer>();
	}

	/**
	 * Returns -1 when no handler could be made, after registerListeners has already called
	 * notifyResult with -1; otherwise returns the id HttpRequestManager assigned.
	 * registerListeners must run first because the handler is passed along with the request.
	 */
	public int requestAchievementList(NdPagination pagination, int appId,
			String uin, Context context,
			NdCallbackListener<NdPageList<NdAppAchieveInfo>> callbackListener) {
		this.appId = appId;
		this.pagination = pagination;
		this.uin = uin;
		this.context = context;
		this.callback = callbackListener;

		registerListeners();
		if (null == dispatcher) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerListeners() {
		// A NetHandler needs a Looper on the current thread, so a plain background thread gets the
		// -1 result instead.
		if (Looper.myLooper() != null) {
			dispatcher = new NetHandler();
		}
		if (null == dispatcher) {
			// no looper on this thread to deliver the response
			notifyResult(response, -1, null);
			return;
		}

		// This listener is the success path: any state reported for the current id leads to
		// reading the filled buffer.
		dispatcher.setOnStateListener(new NetHandler.OnStateListener() {

			public void onState(int requestId, int state) {
				if (requestId == AchievementListRequest.this.requestId) {
					verifyCallStack(requestId);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {

			public void onStart(int requestId, int state) {
				// Only a non-zero state counts as a failure here; a zero state is ignored.
				if (state != 0 && requestId == AchievementListRequest.this.requestId) {
					// network failure
					notifyResult(response, -2,
							null);
				}
			}
		});

		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {

			public void onError(int requestId, int state, Exception e) {
				if (requestId == AchievementListRequest.this.requestId
						&& state != 0) {
					// network failure
					notifyResult(response, -2,
							null);
				}
			}
		});
	}
	
	/**
	 * finishedRequestId always equals requestId because the state listener filters on it, which is
	 * why removeRequest can use the field.
	 */
	private void verifyCallStack(int finishedRequestId) {
		ResponseBuffer responseBuffer = pendingRequests.get(finishedRequestId);
		// The entry is cancelled and removed before parsing, so every outcome below leaves
		// pendingRequests without it.
		removeRequest();
		if (null == responseBuffer.getData() || 0 == responseBuffer.getData().length) {
			// empty or invalid response
			notifyResult(response, -3, null);
			return;
		}

		response = new ResponsePacket2(responseBuffer.getData());

		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}

		// The value getSessionId returns serves as the server result code: 0 is parsed, 2 clears
		// the shared login state, anything else is forwarded unchanged.
		int errorCode = response.getSessionId();

		switch (errorCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			parseAchievements(errorCode);
			break;
		case 2:// Session过期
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

	/**
	 * Each array entry becomes an NdAppAchieveInfo. An entry missing AchievementId,
	 * AchievementName or Description throws JSONException and is left out; the other fields are
	 * optional.
	 */
	private void parseAchievements(int errorCode) {
		List<NdAppAchieveInfo> list = new ArrayList<NdAppAchieveInfo>();
		JSONArray array = response.getArrayField("AchievementList");
		if ((null != array) && (array.length() > 0)) {
			int size = array.length();
			for (int i = 0; i < size; i++) {
				try {
					JSONObject temp = array.getJSONObject(i);
					NdAppAchieveInfo appAchieveInfo = new NdAppAchieveInfo();
					appAchieveInfo.setAchievementId(temp.getString("AchievementId"));
					appAchieveInfo.setAchievementName(temp.getString("AchievementName"));
					appAchieveInfo.setDescription(temp.getString("Description"));
					if(temp.has("IsUnlock") ) {
						// Only the integer 1 means unlocked; 0, 2 or an absent key all give false.
						boolean isUnlock = ( 1 == temp.getInt("IsUnlock") );
						appAchieveInfo.setIsUnlock(isUnlock);
					} else {
						appAchieveInfo.setIsUnlock(false);
					}
					if(temp.has("DisplayText")) {
						appAchieveInfo.setDisplayText(temp.getString("DisplayText"));
					}
					//填充update_time字段
					if (temp.has("UpdateTime")) {
						appAchieveInfo.setUpdateTime(temp.getString("UpdateTime"));
					}
					//填充check_sum字段
					if (temp.has("CheckSum")) {
						appAchieveInfo.setCheckSum(temp.getString("CheckSum"));
					}
					//填充current_value字段
					if (temp.has("CurrentValue")) {
						appAchieveInfo.setCurrentValue(temp.getString("CurrentValue"));
					}
					
					//填充complet_value字段
					if (temp.has("CompletValue")) {
						appAchieveInfo.setCompletValue(temp.getString("CompletValue"));
					}
					list.add(appAchieveInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		String totalCount = response
				.getStringField("TotalCount");
		// A missing or blank TotalCount becomes "0": "  " gives 0 and "25" gives 25. A non-numeric
		// value makes parseInt throw.
		if ((null == totalCount) || totalCount.trim().equals("")) {
			totalCount = "0";
		}
		// The result carries the pagination the caller passed in, so it reports the requested
		// page.
		NdPageList<NdAppAchieveInfo> ver = createPageList();
		ver.setTotalCount(Integer.parseInt(totalCount));
		ver.setList(list);
		notifyResult(response, errorCode, ver);
	}

	private NdPageList<NdAppAchieveInfo> createPageList() {
		NdPageList<NdAppAchieveInfo> ver = new NdPageList<NdAppAchieveInfo>();
		ver.setPagination(pagination);
		return ver;
	}

	private void removeRequest() {
		try {
			HttpRequestManager.getInstance().cancelRequest(requestId,
					dispatcher);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private int sendRequest() {
		ResponseBuffer buffer = new ResponseBuffer();
		requestId = HttpRequestManager.getInstance().sendRequest(
				ServerConfigCache.getInstance().lookupString(protocolId,
						ServiceConfig.serviceUrlKey), buildRequestBody(),
				buffer, null, dispatcher, context);
		// The buffer is stored under the id only after sendRequest returns; verifyCallStack
		// expects this entry when the reply arrives.
		pendingRequests.put(requestId, buffer);
		return requestId;
	}

	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0x00,
				protocolId, context);
		byte[] body = builder.buildBodyPacket(buildParams());
		return body;
	}

	/**
	 * NonNullMap is returned as a HashMap, so it is a HashMap subtype. pagination must be non-null
	 * here because its index and size are read.
	 */
	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();

		// 设置应用程序的appid
		params.putNonNull("AppId", String.valueOf(appId));
		params.putNonNull("Uin", uin);

		// 设置pageinfo
		params.putNonNull("PageNo",
				String.valueOf(pagination.getPageIndex()));
		params.putNonNull("PageSize",
				String.valueOf(pagination.getPageSize()));

		return params;
	}
}
