/*
 * Submits a pay-for-another request to the pay server under protocol 106. The body is the request
 * object's JSON as UTF-8 bytes rather than a parameter map. payForAnother stores the request,
 * binds a NetHandler to the calling thread's Looper and posts. verifyCallStack checks the buffered
 * reply: status 0 goes to onSuccess, which builds an NdPayByAnotherRequestResultInfo from the JSON
 * body. Other statuses are forwarded with no result, and code 2 also clears the shared session
 * state.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPayByAnotherRequestResultInfo;
import com.nd.commplatform.entry.NdPayForAnotherRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;

public class PayForAnotherRequest extends
    GuardedRequest<NdPayByAnotherRequestResultInfo> {

  private NetHandler handler;
  private int requestId;
  /**
   * 106 selects both the pay server URL and the packet's protocol field.
   */
  private short protocolCode = 106;
  private ResponsePacket2 response;
  private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<>();
  private NdPayForAnotherRequest request;

  public PayForAnotherRequest() {}

  /**
   * Returns the posted id. It returns -1 with no post when the thread lacks a Looper, after the
   * callback has already received -1.
   */
  public int payForAnother(final NdPayForAnotherRequest request,
      final Context ctx,
      final NdCallbackListener<NdPayByAnotherRequestResultInfo> listener) {
    this.request = request;
    this.context = ctx;
    this.callback = listener;
    registerListeners();
    if (handler == null) {
      return -1;
    }
    FileLogger.debug(tag, "begin request data!", context);
    return sendRequest();
  }

  /**
   * Every listener filters on requestId. Start events with data and nonzero error codes report -2.
   */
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
      public void onState(final int reqId, final int reqState) {
        if (reqId == requestId) {
          verifyCallStack(reqId);
        }
      }

    });
    handler.setOnStartListener(new NetHandler.OnStartListener() {

      @Override
      public void onStart(final int reqId, final int dataSize) {
        if (dataSize != 0) {
          if (reqId == requestId)
            notifyResult(response, -2, null);
        }
      }
    });
    handler.setOnErrorListener(new NetHandler.OnErrorListener() {

      @Override
      public void onError(final int reqId, final int e, final Exception except) {
        if (reqId == requestId) {
          if (e != 0) {
            notifyResult(response, -2, null);
          }
        }
      }
    });
  }

  private void verifyCallStack(final int reqId) {
    // Taken before cancelRequest, which removes this entry from the map.
    final ResponseBuffer pendingReq = pendingRequests.get(reqId);
    cancelRequest();
    if (null == pendingReq.getData() || 0 == pendingReq.getData().length) {
      notifyResult(response, -3, null);
      return;
    }
    response = new ResponsePacket2(pendingReq.getData());
    if (!response.isValid()) {
      FileLogger.error(tag, "Invalid data!", context);
      notifyResult(response, -3, null);
      return;
    }
    // Codes come from getSessionId. 0 goes to onSuccess and 2 logs the session out; all others are
    // forwarded as they are.
    int error = response.getSessionId();
    switch (error) {
      case 0: {
        FileLogger.debug(tag, "success request data!", context);
        onSuccess(error);
        break;
      }
      case 2: {
        FileLogger.error(tag, "this error code is " + error, context);
        SessionState.loggedIn = false;
        SessionState.sessionId = null;
        notifyResult(response, error, null);
        break;
      }
      default: {
        FileLogger.error(tag, "this error code is " + error, context);
        notifyResult(response, error, null);
        break;
      }
    }
  }

  /**
   * A status of 0 can still reach the callback as -3 when building the info throws. Otherwise the
   * callback gets 0 and the parsed info.
   */
  private void onSuccess(int error) {
    NdPayByAnotherRequestResultInfo info = null;
    try {
      // A missing or unparsable JSON body is reported as invalid data.
      info =
          new NdPayByAnotherRequestResultInfo(
              response.getJsonBody());
    } catch (Exception e) {
      e.printStackTrace();
      notifyResult(response, -3, null);
      return;
    }
    notifyResult(response, error, info);
  }

  private void cancelRequest() {
    try {
      // A throw here is printed and skips removing the buffer entry.
      HttpRequestManager.getInstance().cancel(this.requestId, handler);
      pendingRequests.remove(this.requestId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private int sendRequest() {
    ResponseBuffer responseBuffer = new ResponseBuffer();
    HttpRequestManager httpRequestManager = HttpRequestManager.getInstance();
    ServerConfigCache serverConfigCache = ServerConfigCache.getInstance();
    // The URL comes from protocol 106 on the pay server entry rather than the recharge server.
    requestId = httpRequestManager.post(
        serverConfigCache.lookupString(protocolCode, ServiceConfig.PAY_SERVER),
        buildRequestBody(), responseBuffer, null, handler, context);
    pendingRequests.put(requestId, responseBuffer);
    return this.requestId;
  }

  private byte[] buildRequestBody() {
    RequestPacketBuilder builder =
        new RequestPacketBuilder((byte) 2, protocolCode,
                context);
    byte[] jsonBytes = null;
    try {
      // UTF-8 is a charset every Java platform supports, so in practice only a JSONException
      // leaves jsonBytes null.
      jsonBytes = request.toJSONObject().toString().getBytes("utf-8");
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // When serialization fails, a single zero byte is sent as the body, so buildBodyPacket always
    // receives a non-null array.
    if (jsonBytes == null) {
      jsonBytes = new byte[1];
    }
    return builder.buildBodyPacket(jsonBytes);
  }
}
