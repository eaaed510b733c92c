/*
 * Fetches one page of a leaderboard's user rankings, plus the logged-in user's own entry and, on a
 * user's first page, a share text. requestRankList stores the paging, board, user and type
 * filters, and registerListeners binds a NetHandler to the thread's Looper. sendRequest posts the
 * parameters, and the state listener then runs verifyCallStack, which calls parseRankList on code
 * 0. shouldIncludeShareText runs both when parameters are built and when the reply is parsed, and
 * it reads SessionState each time. Failures are reported as -1 (no Looper), -2 (network) or -3
 * (empty or invalid data).
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdRankPageList;
import com.nd.commplatform.entry.NdUserRankInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankListRequest extends GuardedRequest {
	private ResponsePacket2 response;
	private int requestId;

	private HashMap<Integer, ResponseBuffer> pendingRequests;

	/**
	 * Used both for the service URL lookup and for RequestPacketBuilder.
	 */
	private final short protocolId = 503;

	private NetHandler dispatcher;

	private String leaderBoardId;
	private String uin;
	private NdPagination pagination;
	private int type;
	private int subType;

	public RankListRequest() {
		pendingRequests = new HashMap<Integer, ResponseBuffer>();
	}

	/**
	 * subType comes before type in this signature. Returns -1 when no handler could be made,
	 * otherwise the request id.
	 */
	public int requestRankList(NdPagination pagination, String leaderBoardId,
			String uin, int subType, int type, Context context,
			NdCallbackListener<NdRankPageList<NdUserRankInfo>> callbackListener) {
		this.pagination = pagination;
		this.leaderBoardId = leaderBoardId;
		this.uin = uin;
		this.subType = subType;
		this.type = type;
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
		// Without a Looper on this thread no handler is made, and the caller gets -1.
		if (Looper.myLooper() != null) {
			dispatcher = new NetHandler();
		}
		if (null == dispatcher) {
			// no looper on this thread to deliver the response
			notifyResult(response, -1, null);
			return;
		}

		dispatcher.setOnStateListener(new NetHandler.OnStateListener() {

			public void onState(int requestId, int state) {
				if (requestId == RankListRequest.this.requestId) {
					verifyCallStack(requestId);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {

			public void onStart(int requestId, int state) {
				if (state != 0 && requestId == RankListRequest.this.requestId) {
					// network failure
					notifyResult(response, -2,
							null);
				}
			}
		});

		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {

			public void onError(int requestId, int state, Exception e) {
				if (requestId == RankListRequest.this.requestId && state != 0) {
					// network failure
					notifyResult(response, -2,
							null);
				}
			}
		});
	}

	private void verifyCallStack(int finishedRequestId) {
		ResponseBuffer responseBuffer = pendingRequests.get(finishedRequestId);
		// The entry is cancelled and removed before parsing, so every outcome leaves
		// pendingRequests without it.
		removeRequest();
		if (null == responseBuffer.getData()
				|| 0 == responseBuffer.getData().length) {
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

		// Result code from the packet: 0 leads to parsing, 2 clears the shared login state,
		// anything else is forwarded.
		int errorCode = response.getSessionId();

		switch (errorCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			parseRankList(errorCode);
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

	private void parseRankList(int errorCode) {
		// Stays null when the array is absent or empty, so the result's list is then null rather
		// than an empty list.
		List<NdUserRankInfo> ranks = null;

		JSONArray array = response.getArrayField("UserLeaderBoardList");
		if ((null != array) && (array.length() > 0)) {
			ranks = new ArrayList<NdUserRankInfo>();
			int size = array.length();
			for (int i = 0; i < size; i++) {
				try {
					JSONObject temp = array.getJSONObject(i);
					NdUserRankInfo rank = new NdUserRankInfo();
					// Uin, NickName, Score, UserRank and UpdateTime are required, and an entry
					// missing any of them throws and is left out. CheckSum and DisplayText are
					// optional.
					rank.setUin(temp.getString("Uin"));
					rank.setNickName(temp.getString("NickName"));
					if (temp.has("CheckSum")) {
						rank.setCheckSum(temp.getString("CheckSum"));
					}
					rank.setScore(temp.getString("Score"));
					rank.setUserRank(temp.getString("UserRank"));
					rank.setUpdateTime(temp.getString("UpdateTime"));
					if (temp.has("DisplayText")) {
						rank.setDisplayText(temp.getString("DisplayText"));
					}

					ranks.add(rank);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		String totalCount = response.getStringField("TotalCount");
		if ((null == totalCount) || totalCount.trim().equals("")) {
			totalCount = "0";
		}
		//若用户已登录则返回my_leader_board
		NdUserRankInfo my_rank = null;
		// The own rank is read only while logged in; otherwise my_rank stays null.
		if(SessionState.loggedIn) {
			String myLeaderBoard = response.getStringField("MyLeaderBoard");
			if(null != myLeaderBoard) {
				try {
					// MyLeaderBoard arrives as a string field holding a JSON object, so it is
					// parsed on its own.
					JSONObject temp = new JSONObject(myLeaderBoard);
					// my_rank is created before the fields are read, so a JSONException leaves a
					// partly filled object rather than null.
					my_rank = new NdUserRankInfo();
					my_rank.setUin(temp.getString("Uin"));
					my_rank.setNickName(temp.getString("NickName"));
					// An absent CheckSum gives null and an absent Score gives an empty string.
					// Uin, NickName and UserRank stay required.
					my_rank.setCheckSum(temp.optString("CheckSum",null));
					my_rank.setScore(temp.optString("Score","".trim()));
					my_rank.setUserRank(temp.getString("UserRank"));
					if(temp.has("UpdateTime")) {
						my_rank.setUpdateTime(temp.getString("UpdateTime"));
					}
					if (temp.has("DisplayText")) {
						my_rank.setDisplayText(temp.getString("DisplayText"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		NdRankPageList<NdUserRankInfo> ver = createRankPageList();
		ver.setTotalCount(Integer.parseInt(totalCount));
		ver.setList(ranks);
		ver.setT(my_rank);
		// ShareText is kept only for the cases shouldIncludeShareText accepts, and only when it is
		// not blank.
		if (shouldIncludeShareText()) {
			String shareText = response.getStringField("ShareText");
			if (shareText != null && !"".equals(shareText.trim())) {
				ver.setExtras(shareText);
			}
		}
		notifyResult(response, errorCode, ver);
	}

	private NdRankPageList<NdUserRankInfo> createRankPageList() {
		NdRankPageList<NdUserRankInfo> ver = new NdRankPageList<NdUserRankInfo>();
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
		pendingRequests.put(requestId, buffer);
		return requestId;
	}

	private byte[] buildRequestBody() {
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 0x00,
				protocolId, context);
		byte[] body = builder.buildBodyPacket(buildParams());
		return body;
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> params = new NonNullMap<String, String>();

		params.putNonNull("LeaderBoardId", leaderBoardId);
		params.putNonNull("Uin", uin);

		params.putNonNull("SubType", String.valueOf(subType));
		params.putNonNull("Type", String.valueOf(type));

		params.putNonNull("PageNo",
				String.valueOf(pagination.getPageIndex()));
		params.putNonNull("PageSize",
				String.valueOf(pagination.getPageSize()));
		// The extra client fields are sent only when a share text is wanted. Platform is a fixed
		// value, AppIdentifier is the package name, and AppVersion is the version code as a
		// string.
		if (shouldIncludeShareText()) {
			params.putNonNull("Platform", "8");
			String version = DeviceUtils.getOsVersion();
			params.putNonNull("OsVersion", version);
			params.putNonNull("AppIdentifier", context.getPackageName());
			params.putNonNull("AppVersion", ""
					+ DeviceUtils.getAppVersionCode(context));
		}
		return params;
	}

	/**
	 * True only on page 1, and only when no uin was given while logged in or the uin equals the
	 * session's uin. Page 1 with a null uin while logged in gives true; page 2 always gives false;
	 * page 1 with another user's uin gives false.
	 */
	private boolean shouldIncludeShareText() {
		if (1 == pagination.getPageIndex()) {
			if (uin == null && SessionState.loggedIn) {
				return true;
			}
			if (SessionState.uin != null
					&& SessionState.uin.equals(uin)) {
				return true;
			}
		}
		return false;
	}

}
