package com.nd.commplatform.request;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the phone's contacts (name and number) after a login, act 301. With no contact that can
 * be read (none stored, or no permission to read them) nothing is sent and the callback gets 0 at
 * once. A reply with code 0 may carry a new LastUploadContactTime.
 */
public class UploadContactsRequest extends GuardedRequest {
	private final short commandId = 301;

	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private ResponsePacket2 response;
	private NetHandler handler;

	private int requestId;

	/**
	 * All callers pass true, right after a login.
	 */
	public int requestUpload(boolean afterLogin, Context context, NdCallbackListener listener) {
		this.context = context;
		callback = listener;

		JSONArray contacts = readContacts();
		if (contacts.length() == 0) {
			notifyResult(null, 0, null);
			return 0;
		}

		registerListeners();
		if (handler == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);

		return sendRequest(contacts);
	}

	private JSONArray readContacts() {
		JSONArray contacts = new JSONArray();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				JSONObject contact = new JSONObject();
				contact.put("Name", cursor.getString(0));
				contact.put("PhoneNum", cursor.getString(1));
				contacts.put(contact);
			}
		} catch (Exception e) {
			// No permission to read the contacts: nothing to upload.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}

	private void registerListeners() {
		if (Looper.myLooper() != null) {
			handler = new NetHandler();
		}

		if (handler == null) {
			notifyResult(response, -1, null);
			return;
		}

		handler.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int id, int state) {
				if (id == requestId) {
					verifyCallStack(id);
				}
			}
		});

		handler.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int id, int state) {
				if (state != 0 && id == requestId) {
					notifyResult(response, -2, null);
				}
			}
		});

		handler.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int id, int state, Exception exception) {
				if (id == requestId && state != 0) {
					notifyResult(response, -2, null);
				}
			}
		});
	}

	private void verifyCallStack(int id) {
		ResponseBuffer buffer = pendingRequests.get(id);
		removePending();
		if (buffer.getData() == null || buffer.getData().length == 0) {
			notifyResult(response, -3, null);
			return;
		}

		this.response = new ResponsePacket2(buffer.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3, null);
			return;
		}

		int resultCode = response.getSessionId();
		switch (resultCode) {
		case 0:
			FileLogger.debug(tag, "success request data!", context);
			String uploadTime = response.getStringField("LastUploadContactTime");
			if (uploadTime != null) {
				SessionState.lastUploadContactTime = uploadTime;
			}
			notifyResult(response, resultCode, null);
			break;
		case 2:
			FileLogger.error(tag, "this error code is " + resultCode, context);
			SessionState.loggedIn = false;
			SessionState.sessionId = null;
			notifyResult(response, resultCode, null);
			break;
		default:
			FileLogger.error(tag, "this error code is " + resultCode, context);
			notifyResult(response, resultCode, null);
			break;
		}
	}

	private void removePending() {
		try {
			HttpRequestManager.getInstance().cancelRequest(requestId, handler);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest(JSONArray contacts) {
		ResponseBuffer responseBuff = new ResponseBuffer();
		requestId = HttpRequestManager.getInstance().send(
				ServerConfigCache.getInstance().lookupString(commandId, ServiceConfig.urlFriendService),
				buildRequestBody(contacts), responseBuff, null, handler, context);
		pendingRequests.put(requestId, responseBuff);
		return requestId;
	}

	private byte[] buildRequestBody(JSONArray contacts) {
		RequestPacketBuilder builder = new RequestPacketBuilder((byte) 1, commandId, context);
		byte[] body = null;
		try {
			JSONObject json = new JSONObject();
			json.put("ContactList", contacts);
			body = json.toString().getBytes(ServiceConfig.charsetUtf8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.buildBodyPacket(body);
	}
}
