/*
 * Asks the recharge server, with protocol 206 and a single Fee parameter, how a fee should be
 * paid. It follows the same flow as the card payment: payByCard becomes payFee, which binds a
 * NetHandler to the calling thread's Looper and posts the packet. verifyCallStack checks the
 * buffered reply and routes status 0 to onSuccess. onSuccess hands the callback a two-element
 * array of content and gateway. Other statuses go out with no result, and code 2 also logs the
 * session out in SessionState.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class FeeRequest extends GuardedRequest {

  private NetHandler handler;
  private int requestId;
  private final short protocolCode = (short) 206;
  private ResponsePacket2 response;
  private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<>();
  private String fee;

  public FeeRequest() {}

  /**
   * Returns the posted request id. It returns -1 without posting when no Looper exists, after the
   * callback has already received -1.
   */
  public int payFee(final String fee, final Context ctx,
      final NdCallbackListener listener) {
    this.fee = fee;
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
   * The listeners act only on events carrying the current requestId. A start event with nonzero
   * data, or a nonzero error code, reports -2.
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
    // The buffer must be taken before cancelRequest, which removes it from pendingRequests.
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
    // Status 0 goes to onSuccess, 2 also clears loggedIn and sessionId, and every other code is
    // only logged and forwarded.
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
   * The array order is content first, then gateway. Receivers must index it that way, for example
   * result[1] for the gateway.
   */
  private void onSuccess(int error) {
    String gateway = response.getStringField("Gateway");
    String content = response.getStringField("Content");
    notifyResult(response, error, new String[] {
        content, gateway
    });
  }

  private void cancelRequest() {
    try {
      // A throw from cancel skips the removal, and the exception is only printed.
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
    // The URL comes from protocol code 206 on the recharge server entry.
    requestId = httpRequestManager.post(
        serverConfigCache.lookupString(protocolCode, ServiceConfig.RECHARGE_SERVER),
        buildRequestBody(), responseBuffer, null, handler, context);
    pendingRequests.put(requestId, responseBuffer);
    return this.requestId;
  }

  private byte[] buildRequestBody() {
    return new RequestPacketBuilder((byte) 2, protocolCode, context).buildParamPacket(buildParams());
  }

  /**
   * Only the Fee key is sent. The packet uses type byte 2, like the other parameter requests.
   */
  private HashMap<String, String> buildParams() {
    FileLogger.debug("TAG", "Set request parameters!", context);
    NonNullMap<String, String> params = new NonNullMap<>();
    params.putNonNull("Fee", fee);
    return params;
  }

}
