/*
 * Queries the account balance, stores it and the pay-password flags in SessionState, then reports
 * the parsed amount. The request carries no parameters: it is command 103 with a default packet.
 * The flow matches the batch user-info request: listeners on a Looper-bound NetHandler, send
 * filing the ResponseBuffer by id, and verifyCallStack checking the reply and branching on its
 * return code. Code 2 also clears the login fields in SessionState.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class GetBalanceRequest extends GuardedRequest<Double>
{
	private NetHandler dispatcher;
	private HashMap<Integer, ResponseBuffer> pendingRequests;
	private int requestId;
	private ResponsePacket2 response;

	public GetBalanceRequest()
	{
		pendingRequests = new HashMap<Integer, ResponseBuffer>();
	}

	public int requestBalance(Context ctx, NdCallbackListener<Double> callback)
	{
		this.context = ctx;
		this.callback = callback;
		setupListeners();
		if (dispatcher == null)
		{
			// setupListeners has already passed -1 to the callback as well.
			return -1;
		}
		FileLogger.debug(this.tag, "begin request data!", ctx);
		return send();
	}

	private void setupListeners()
	{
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
				if (requestId == GetBalanceRequest.this.requestId)
				{
					verifyCallStack(requestId);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener()
		{
			public void onStart(int requestId, int state)
			{
				if (state != 0 && requestId == GetBalanceRequest.this.requestId)
				{
					notifyResult(GetBalanceRequest.this.response, -2, null);
				}
			}
		});
		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener()
		{
			public void onError(int requestId, int errorType, Exception e)
			{
				if (requestId == GetBalanceRequest.this.requestId && errorType != 0)
				{
					notifyResult(GetBalanceRequest.this.response, -2, null);
				}
			}
		});
	}

	private void verifyCallStack(int requestId)
	{
		// The buffer must be read before cancelPending drops the entry from pendingRequests.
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

		int returnCode = response.getSessionId();
		switch (returnCode)
		{
		case 0:

			FileLogger.debug(this.tag, "success request data!", context);
			parseBalance(returnCode);

			break;
		case 2:
		{
			FileLogger.error(GetBalanceRequest.this.tag, "this error code is "
					+ returnCode, context);
			// Reset the shared session state
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			notifyResult(response, returnCode, null);
			break;
		}
		default:
			FileLogger.error(GetBalanceRequest.this.tag, "this error code is "
					+ returnCode, context);

			notifyResult(response, returnCode, null);
			break;
		}
	}

	private void parseBalance(int returnCode)
	{
		SessionState.needCheckPayPassword = response.getStringField("NeedCheckPayPassword");
		String haspass = response.getStringField("HasPassword");
		// A missing HasPassword field counts as having a password. Otherwise only "1", after
		// trimming, counts.
		SessionState.hasPayPassword = haspass == null ? true: haspass.trim().equals("1");

		String balance = response.getStringField("Balance");
		// The raw string is stored even when it is null or empty.
		SessionState.userBalance = balance;
		// With code 0 and a null or empty Balance, nothing is notified for this response. A
		// non-numeric value makes parseDouble throw NumberFormatException. For example, "12.50"
		// gives 12.5.
		if (balance != null && balance.length() > 0)
		{
			notifyResult(response, returnCode, Double.parseDouble(balance));
		}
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
		// Command 103 is used both for this URL lookup and in the packet built by buildBody.
		int id = HttpRequestManager.getInstance().submit(ServerConfigCache
				.getInstance().lookupString(103,
						ServiceConfig.urlKeyBalance), buildBody(), buffer,
				null, dispatcher, this.context);
		requestId = id;
		pendingRequests.put(requestId, buffer);

		return id;
	}

	private byte[] buildBody()
	{
		return new RequestPacketBuilder((byte) 0, (short) 103, context)
				.buildDefaultPacket();
	}
}
