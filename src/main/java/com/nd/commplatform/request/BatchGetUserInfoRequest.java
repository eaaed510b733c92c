/*
 * Fetches profile data for a list of user ids in one request and reports either the parsed list or
 * an error code through the inherited notifyResult. requestUserInfo stores the ids and flags, and
 * setupListeners attaches callbacks to a NetHandler created on the current Looper thread. send
 * submits the packet and files its ResponseBuffer under the returned request id. When the handler
 * reports a state change for that id, verifyCallStack reads the buffer, checks the packet, then
 * either parses the users or reports the code. Code -1 means no Looper, -2 a start or network
 * error, and -3 an empty or invalid response.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdSex;
import com.nd.commplatform.entry.NdUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批量获取用户信息
 */
public class BatchGetUserInfoRequest extends GuardedRequest
{
	private final short cmdId = 20;
	/**
	 * Maps each submitted request id to the buffer the HTTP layer fills. The entry is removed once
	 * its response is handled.
	 */
	private HashMap<Integer, ResponseBuffer> pendingRequests;
	private int requestId;

	private NetHandler dispatcher;
	private ResponsePacket2 response;

	private List<String> uins;
	private boolean getBaseInfo;
	private boolean getPoint;
	private boolean getEmotion;

	public BatchGetUserInfoRequest()
	{
		pendingRequests = new HashMap<Integer, ResponseBuffer>();
		getBaseInfo = true;
		getPoint = true;
		getEmotion = true;
	}

	public int requestUserInfo(List<String> uins
			, boolean getBaseInfo
			, boolean getPoint
			, boolean getEmotion
			, Context ctx
			, NdCallbackListener<List<NdUserInfo>> callback)
	{
		this.uins = uins;
		this.getBaseInfo = getBaseInfo;
		this.getPoint = getPoint;
		this.getEmotion = getEmotion;
		this.context = ctx;
		this.callback = callback;
		setupListeners();
		if (dispatcher == null)
		{
			// setupListeners has already notified -1 in this case, so the caller sees the failure
			// both here and in the callback.
			return -1;
		}
		FileLogger.debug(this.tag, "begin request data!", context);
		return send();
	}

	private void setupListeners()
	{
		// The handler is only created when the current thread has a Looper. Without one, nothing
		// is sent.
		if (Looper.myLooper() != null)
		{
			dispatcher = new NetHandler();
		}
		if (dispatcher == null)
		{
			notifyResult(response, -1, null);
			return;
		}
		dispatcher.setOnStateListener(new NetHandler.OnStateListener()
		{
			public void onState(int requestId, int state)
			{
				// Events for other ids are ignored, so only the most recently submitted request is
				// processed.
				if (requestId == BatchGetUserInfoRequest.this.requestId)
				{
					verifyCallStack(requestId);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener()
		{
			public void onStart(int requestId, int state)
			{
				if (state != 0 && requestId == BatchGetUserInfoRequest.this.requestId)
				{
					notifyResult(BatchGetUserInfoRequest.this.response, -2, null);
				}
			}
		});
		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener()
		{
			public void onError(int requestId, int errorType, Exception e)
			{
				if (requestId == BatchGetUserInfoRequest.this.requestId && errorType != 0)
				{
					notifyResult(BatchGetUserInfoRequest.this.response, -2, null);
				}
			}
		});
	}

	private void verifyCallStack(int requestId)
	{
		// The buffer must be read before cancelPending removes the entry. Swapping the two lines
		// would make get return null.
		ResponseBuffer buffer = pendingRequests.get(requestId);
		cancelPending(); // Cancel the request and drop it from the pending requests.
		if (buffer.getData() == null || buffer.getData().length == 0)
		{
			notifyResult(response, -3, null);
			return;
		}

		response = new ResponsePacket2(buffer.getData());
		if (!response.isValid())
		{
			FileLogger.error(this.tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}

		// The packet's session-id field holds the return code. Code 0 parses the list, and any
		// other code is passed on with a null list.
		int returnCode = response.getSessionId();
		switch (returnCode)
		{
		case 0:

			FileLogger.debug(this.tag, "success request data!", context);
			parseUserList(returnCode);

			break;
		case 2:
		{
			Log.d("BatchGetUserInfoListact", "true");
			FileLogger.error(BatchGetUserInfoRequest.this.tag, "this error code is "
					+ returnCode, context);

			// Unlike GetBalanceRequest, code 2 here leaves SessionState as it is and only reports the
			// code.
			notifyResult(response, returnCode, null);
			break;
		}
		default:
			FileLogger.error(BatchGetUserInfoRequest.this.tag, "this error code is "
					+ returnCode, context);

			notifyResult(response, returnCode, null);
			break;
		}
	}

	private void resetCache()
	{
		Handler h = new Handler(context.getMainLooper());
		h.postAtFrontOfQueue(new Runnable()
		{
			@Override
			public void run()
			{
				SessionState.loggedIn = false;
				SessionState.sessionId = null;
			}
		});
	}

	private void parseUserList(int returnCode)
	{
		List<NdUserInfo> users = new ArrayList<NdUserInfo>();
		JSONArray array = response.getArrayField("UserList");
		if (array != null && array.length() > 0)
		{
			int length = array.length();
			for (int i = 0; i < length; ++i)
			{
				try
				{
					JSONObject obj = array.getJSONObject(i);
					NdUserInfo user = new NdUserInfo();
					if (obj.has("Uin"))
					{
						user.setUin(obj.getString("Uin"));
					}
					else
					{
						// Without a Uin field, the id is taken from the requested list by
						// position. The response order must therefore match the request, and there
						// can be no more entries than uins.
						user.setUin(uins.get(i));
					}
					if (obj.has("NickName"))
					{
						user.setNickName(obj.getString("NickName"));
					}
					if (obj.has("BornYear"))
					{
						user.setBornYear(obj.getString("BornYear"));
					}
					if (obj.has("BornMonth"))
					{
						user.setBornMonth(obj.getString("BornMonth"));
					}
					if (obj.has("BornDay"))
					{
						user.setBornDay(obj.getString("BornDay"));
					}
					if (obj.has("Sex"))
					{
						// "1" maps to Male, "2" to Female, and any other value to NdSex.NULL.
						NdSex sex = NdSex.NULL;
						String sexStr = obj.getString("Sex");
						if (sexStr != null)
						{
							if (sexStr.equals("1"))
							{
								sex = NdSex.Male;
							}
							else if (sexStr.equals("2"))
							{
								sex = NdSex.Female;
							}
						}
						user.setSex(sex);
					}
					if (obj.has("Province"))
					{
						user.setProvince(obj.getString("Province"));
					}
					if (obj.has("City"))
					{
						user.setCity(obj.getString("City"));
					}
					if (obj.has("TrueName"))
					{
						user.setTrueName(obj.getString("TrueName"));
					}
					if (obj.has("Point"))
					{
						user.setPoint(obj.getString("Point"));
					}
					if (obj.has("Emotion"))
					{
						user.setEmotion(obj.getString("Emotion"));
					}
					if (obj.has("CheckSum"))
					{
						user.setCheckSum(obj.getString("CheckSum"));
					}

					users.add(user);
				}
				catch (JSONException e)
				{
					// A malformed entry is skipped, so the list can be shorter than the array.
					// Later entries still fall back to uins.get(i) with their own index.
					e.printStackTrace();
				}
			}
		}
		// This is reached even when UserList is missing or empty, which reports code 0 with an
		// empty list.
		notifyResult(response, returnCode, users);
	}

	private void cancelPending()
	{
		try
		{
			HttpRequestManager.getInstance().cancel(requestId, dispatcher);
			pendingRequests.remove(requestId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private int send()
	{
		ResponseBuffer buffer = new ResponseBuffer();
		// The URL is looked up with command 20. The buffer is stored under the returned id so
		// verifyCallStack can find it.
		int id = HttpRequestManager.getInstance().submit(
				ServerConfigCache.getInstance().lookupString(
						cmdId, ServiceConfig.urlKeyUserInfo),
						buildBody(),
						buffer,
						null,
						dispatcher,
						context);
		requestId = id;
		pendingRequests.put(requestId, buffer);
		return id;
	}

	private byte[] buildBody()
	{
		return new RequestPacketBuilder((byte) 0, cmdId, context).buildParamPacket(buildParams());
	}

	private HashMap<String, String> buildParams()
	{
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap map = new NonNullMap();

		String uinStr = "";
		uinStr = uinStr.trim();
		if (uins != null)
		{
			// Each uin is followed by a comma, and the final comma is cut off, so ["7","9"] gives
			// "7,9". A null or empty list leaves an empty string.
			StringBuffer sb = new StringBuffer(uinStr);
			for (String uin : uins)
			{
				sb.append(uin);
				sb.append(",");
			}
			if (sb.length() > 0)
			{
				uinStr = sb.substring(0, sb.length() - 1);
			}
		}
		map.putNonNull("UinList", uinStr);
		map.putNonNull("GetBaseInfo", getBaseInfo ? "1" : "0");
		map.putNonNull("GetPoint", getPoint ? "1" : "0");
		map.putNonNull("GetEmotion", getEmotion ? "1" : "0");
		return map;
	}

}
