/*
 * Requests one page of pay records for an app and delivers them as an NdPageList<NdPayRecord>.
 * requestPayRecords stores the app id, page number and page size, wires a NetHandler and sends a
 * packet with those three values as parameters, keeping the response buffer under the returned id.
 * Apart from the no-Looper -1 report, which carries null, every outcome hands the callback a page
 * list whose pagination echoes the requested page number and size. Only a success code fills that
 * list with a total count and with records parsed from the response's Data field. Otherwise -2
 * marks a failed start or error, and -3 marks empty or invalid data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdPayRecord;

import java.util.ArrayList;
import java.util.HashMap;

public class PayRecordListRequest extends GuardedRequest {
    private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap();

    private int pageNo;
    private int pageSize;
    private int appId;

    private ResponsePacket2 response;

    private int requestId;

    private NetHandler handler;

    public int requestPayRecords(int appId, int pageNo, int pageSize,
                                 Context c, NdCallbackListener callback) {
        this.appId = appId;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.context = c;
        this.callback = callback;

        setupHandlerListeners();
        if (null == this.handler) {
            return -1;
        }

        FileLogger.debug(this.tag, "begin request data!", this.context);

        return sendRequest();
    }

    private void setupHandlerListeners() {
        // Without a Looper, -1 is reported and nothing is sent.
        if (Looper.myLooper() != null) {
            this.handler = new NetHandler();
        }

        if (null == this.handler) {
            notifyResult(this.response, -1, null);
            return;
        }

        this.handler.setOnStateListener(new NetHandler.OnStateListener() {
            public void onState(int id, int state) {
                if (id == PayRecordListRequest.this.requestId) {
                    PayRecordListRequest.this
                            .verifyCallStack(id);
                }
            }
        });
        this.handler.setOnStartListener(new NetHandler.OnStartListener() {
            public void onStart(int id, int code) {
                // A failed start or error is reported as -2 with an empty page list that still
                // carries the requested pagination.
                if ((code != 0)
                        && (id == PayRecordListRequest.this.requestId))
                    PayRecordListRequest.this.notifyResult(
                            PayRecordListRequest.this.response, -2,
                            PayRecordListRequest.this.createPageList());
            }
        });
        this.handler.setOnErrorListener(new NetHandler.OnErrorListener() {
            public void onError(int id, int code,
                                Exception error) {
                if ((id == PayRecordListRequest.this.requestId)
                        && (code != 0))
                    PayRecordListRequest.this.notifyResult(
                            PayRecordListRequest.this.response, -2,
                            PayRecordListRequest.this.createPageList());
            }
        });
    }

    private void verifyCallStack(int id) {
        ResponseBuffer buffer = (ResponseBuffer) this.pendingRequests
                .get(Integer.valueOf(id));

        // The buffer is removed from the map and the request cancelled before parsing, since the
        // data is already held locally.
        cancelRequest();

        if ((null == buffer.getData())
                || (buffer.getData().length == 0)) {
            notifyResult(this.response, -3, createPageList());

            return;
        }

        this.response = new ResponsePacket2(buffer.getData());

        if (!this.response.isValid()) {
            FileLogger.error(this.tag, "Invalid data!", this.context);
            notifyResult(this.response, -3, createPageList());
            return;
        }

        // notifyResult is called inside each branch because the success branch delivers its own
        // parsed list. Code 2 also clears the session.
        int i = this.response.getSessionId();
        switch (i) {
            case 2:
                FileLogger.error(this.tag, "this error code is " + i,
                        this.context);

                SessionState.loggedIn = false;
                SessionState.sessionId = null;
                notifyResult(this.response, i, createPageList());
                break;
            case 0:
                FileLogger.debug(this.tag, "success request data!", this.context);
                parsePayRecords(i);
                break;
            default:
                FileLogger.error(this.tag, "this error code is " + i,
                        this.context);
                notifyResult(this.response, i, createPageList());
        }
    }

    /**
     * Example: TotalCount "12" and Data "S1,A,T,P,3,1.5;S2,B,T,Q,1,0.5" yield total count 12 and
     * two records, the first with count 3 and 1.5 in pay91Bean.
     */
    private void parsePayRecords(int resultCode) {
        NdPageList<NdPayRecord> pageList = createPageList();

        String str = this.response.getStringField("TotalCount");

        // A missing TotalCount becomes 0. A present one must be a decimal integer, or
        // Integer.valueOf throws.
        pageList.setTotalCount(str == null ? 0 : Integer
                .valueOf(str).intValue());

        str = this.response.getStringField("Data");

        ArrayList records = new ArrayList();

        // Missing or blank Data still delivers the page, with an empty list and the success code.
        if ((str == null) || (str.trim().equals("".trim()))) {
            pageList.setList(records);

            notifyResult(this.response, resultCode, pageList);

            return;
        }

        // Records are split on semicolons and fields on commas. Each record needs at least six
        // fields in the order below, the fifth an integer and the sixth a decimal, or parsing
        // throws.
        String[] tempList = str.split(";");
        for (String record : tempList) {
            String[] list = record.split(",");

            if (list != null) {
                NdPayRecord payRecord = new NdPayRecord();

                int i = 0;
                payRecord.setSerial(list[(i++)]);
                payRecord.setAppName(list[(i++)]);
                payRecord.setTime(list[(i++)]);
                payRecord.setProductName(list[(i++)]);
                payRecord.setCount(Integer.parseInt(list[(i++)]));
                payRecord.setPay91Bean(Double.parseDouble(list[(i++)]));

                records.add(payRecord);
            }

        }

        pageList.setList(records);

        notifyResult(this.response, resultCode, pageList);
    }

    private NdPageList<NdPayRecord> createPageList() {
        // Builds a page that carries only the requested index and size; parsePayRecords sets the
        // total count and list.
        NdPageList pageList = new NdPageList();
        NdPagination pagination = new NdPagination();
        pagination.setPageIndex(this.pageNo);
        pagination.setPageSize(this.pageSize);

        pageList.setPagination(pagination);

        return pageList;
    }

    private void cancelRequest() {
        try {
            HttpRequestManager.getInstance().cancel(this.requestId, this.handler);
            this.pendingRequests.remove(Integer.valueOf(this.requestId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int sendRequest() {
        ResponseBuffer buffer = new ResponseBuffer();

        // The address is looked up under 105, with ServiceConfig.payServer passed alongside; the
        // returned id keys the buffer and filters callbacks.
        this.requestId = HttpRequestManager.getInstance().send(
                ServerConfigCache.getInstance().lookupString(
                        105,
                        ServiceConfig.payServer), buildRequestBody(),
                buffer, null, this.handler, this.context);

        this.pendingRequests.put(this.requestId, buffer);

        return this.requestId;
    }

    private byte[] buildRequestBody() {
        // The builder is given the same 105 as the address lookup.
        RequestPacketBuilder builder = new RequestPacketBuilder(
                (byte) 0,
                (short) 105, this.context);

        return builder.buildParamPacket(buildParams());
    }

    private HashMap<String, String> buildParams() {
        FileLogger.debug("TAG", "Set request parameters!", this.context);

        NonNullMap params = new NonNullMap();
        // All three values are sent as decimal strings. For example, page 2 with size 10 sends
        // PageNo "2" and PageSize "10".
        params.putNonNull("AppId", String.valueOf(appId));
        params.putNonNull("PageNo", String.valueOf(pageNo));
        params.putNonNull("PageSize", String.valueOf(pageSize));

        return params;
    }
}
