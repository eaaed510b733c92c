/*
 * Fetches one page of recharge records and hands an NdPageList to the callback. Every callback,
 * including each failure, carries a page list made by createPageList that echoes the requested
 * pageNo and pageSize. requestRechargingRecords stores the query, registerListeners builds the
 * NetHandler and its listeners, and sendRequest posts the packet and keeps its buffer by id. On
 * code 0, parseRecords fills the list from the reply's TotalCount and Data fields. Other outcomes
 * report -1 with no Looper, -2 on start or network errors, -3 on empty or invalid data, or the
 * server's own code.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdReChargingRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RechargingRecordRequest extends GuardedRequest {
	private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<Integer, ResponseBuffer>();
	private int requestId;
	private NetHandler dispatcher;
	private ResponsePacket2 response;
	private int pageNo;
	private int pageSize;
	private String queryMonth;
	/**
	 * The one command value is used both for the URL lookup and for the packet header.
	 */
	private final short commandCode = 209;

	/**
	 * Returns the request id, or -1 when the thread has no Looper, after the callback has already
	 * received -1.
	 */
	public int requestRechargingRecords(int pageNo, int pageSize,
			String queryMonth, Context context,
			NdCallbackListener cb) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.queryMonth = queryMonth;
		this.context = context;
		this.callback = cb;

		registerListeners();
		if (dispatcher == null) {
			return -1;
		}
		FileLogger.debug(tag, "begin request data!", context);
		return sendRequest();
	}

	private void registerListeners() {
		if (Looper.myLooper() != null) {
			dispatcher = new NetHandler();
		}
		if (dispatcher == null) {
			notifyResult(response, -1, null);
			return;
		}
		dispatcher.setOnStateListener(new NetHandler.OnStateListener() {
			@Override
			public void onState(int reqId, int code) {
				if (reqId == requestId) {
					verifyCallStack(reqId);
				}
			}
		});
		dispatcher.setOnStartListener(new NetHandler.OnStartListener() {
			@Override
			public void onStart(int reqId, int code) {
				if (code != 0) {
					if (reqId == requestId) {
						// Even a start failure gets a page list holding the requested page index
						// and size but no records.
						notifyResult(response,
								-2,
								createPageList());
					}
				}
			}
		});
		dispatcher.setOnErrorListener(new NetHandler.OnErrorListener() {
			@Override
			public void onError(int reqId, int code, Exception e) {
				if (reqId == requestId) {
					if (code != 0) {
						notifyResult(response,
								-2,
								createPageList());
					}
				}
			}
		});
	}

	private void verifyCallStack(int reqId) {
		ResponseBuffer buf = pendingRequests.get(reqId);
		// The buffer is read from the map before releaseRequest removes it; reversing these steps
		// would lose the reply.
		releaseRequest();
		byte[] result = buf.getData();
		if (result == null || result.length == 0) {
			notifyResult(response, -3,
					createPageList());
			return;
		}
		response = new ResponsePacket2(buf.getData());
		if (!response.isValid()) {
			FileLogger.error(tag, "Invalid data!", context);
			notifyResult(response, -3,
					createPageList());
			return;
		} else {
			int errCode = response.getSessionId();
			switch (errCode) {
			case 0:
				FileLogger.debug(tag, "success request data!", context);
				parseRecords(errCode);
				break;
			case 2:// session_id无效错误码
				FileLogger.error(tag, "this error code is " + errCode, context);
				// An invalid session clears the login state, and the caller still gets an empty
				// page list for this page.
				SessionState.loggedIn = false;
				SessionState.sessionId = null;
				notifyResult(response, errCode, createPageList());
				break;
			default:
				FileLogger.error(tag, "this error code is " + errCode, context);
				notifyResult(response, errCode, createPageList());
				break;
			}
		}
	}

	/**
	 * Data holds records split by ';', each a comma-separated time, serial, type and bean amount.
	 * For example, "t1,S1,A,2.5;t2,S2,B,10" yields two records with amounts 2.5 and 10.0. Each
	 * record needs at least four fields, because indices 0 to 3 are read without checks.
	 * TotalCount must be numeric when present.
	 */
	private void parseRecords(int errCode) {
		NdPageList<NdReChargingRecord> result = createPageList();
		String strTotalCount = response.getStringField("TotalCount");
		// A missing TotalCount becomes 0, while a present one goes through Integer.parseInt
		// unchanged.
		int totalCount = strTotalCount == null ? 0 : Integer.parseInt(strTotalCount);
		result.setTotalCount(totalCount);
		String strRecords = response.getStringField("Data");
		List<NdReChargingRecord> listRecord = new ArrayList<NdReChargingRecord>();
		if (strRecords != null && !strRecords.trim().equals("".trim())) {
			String[] recordString = strRecords.split(";");
			for (String st : recordString) {
				NdReChargingRecord record = new NdReChargingRecord();
				String[] strs = st.split(",");
				record.setTime(strs[0]);
				record.setSerial(strs[1]);
				record.setType(strs[2]);
				record.setBeanAmount(Double.parseDouble(strs[3]));
				listRecord.add(record);
			}
		}
		result.setList(listRecord);
		notifyResult(response, errCode, result);
	}

	/**
	 * Builds a fresh list for each call, so callbacks never share one page list instance.
	 */
	private NdPageList<NdReChargingRecord> createPageList() {
		NdPageList<NdReChargingRecord> result = new NdPageList<NdReChargingRecord>();
		NdPagination paging = new NdPagination();
		paging.setPageIndex(pageNo);
		paging.setPageSize(pageSize);
		result.setPagination(paging);
		return result;
	}

	private void releaseRequest() {
		try {
			HttpRequestManager instance = HttpRequestManager.getInstance();
			instance.detachHandler(requestId, dispatcher);
			pendingRequests.remove(requestId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int sendRequest() {
		ResponseBuffer buf = new ResponseBuffer();
		HttpRequestManager instance = HttpRequestManager.getInstance();
		ServerConfigCache configCache = ServerConfigCache.getInstance();
		requestId = instance.postRequest(configCache.lookupString(commandCode,
				ServiceConfig.urlRecharge), buildRequestBody(), buf, null,
				dispatcher, context);
		pendingRequests.put(requestId, buf);
		return requestId;
	}

	private byte[] buildRequestBody() {
		// The packet here uses a first argument of 0, unlike the 2 that PayUrlRequest sends on the
		// same recharge URL.
		RequestPacketBuilder builder = new RequestPacketBuilder(
				(byte) 0, commandCode, context);
		return builder.buildParamPacket(buildParams());
	}

	private HashMap<String, String> buildParams() {
		FileLogger.debug("TAG", "Set request parameters!", context);
		NonNullMap<String, String> map = new NonNullMap<String, String>();
		// Page numbers go out as decimal strings, so page 1 with size 20 sends "1" and "20".
		map.putNonNull("PageNo", String.valueOf(this.pageNo));
		map.putNonNull("PageSize", String.valueOf(this.pageSize));
		map.putNonNull("QueryMonth", this.queryMonth);
		return map;
	}
}
