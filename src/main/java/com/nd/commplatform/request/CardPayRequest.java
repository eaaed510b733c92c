/*
 * Sends a card payment with fee, card number, card password and card id to the recharge server as
 * a protocol-207 parameter packet, and reports the outcome through the callback held by
 * GuardedRequest. payByCard stores the inputs and calls registerListeners, which builds a
 * NetHandler on the calling thread's Looper and attaches three listeners. sendRequest then posts
 * the body and files its ResponseBuffer under the returned id. A state event for that id runs
 * verifyCallStack, which parses the buffered reply and passes the server's code on with no result
 * object. Start events with data and error events with a nonzero code report -2 instead.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class CardPayRequest extends GuardedRequest {

  private NetHandler handler;
  private int requestId;
  private final short protocolCode = (short) 207;
  private ResponsePacket2 response;
  /**
   * Maps a request id to the buffer the HTTP manager fills. An entry lives from sendRequest until
   * cancelRequest removes it.
   */
  private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<>();
  private String cardPass;
  private String cardNo;
  private String fee;
  private String cardId;

  public CardPayRequest() {}

  /**
   * Returns the id from sendRequest. It returns -1 when the calling thread has no Looper, and by
   * then the callback has already received -1.
   */
  public int payByCard(final String fee, final String cardNo, final String cardPass,
      final String cardId, final Context ctx, final NdCallbackListener listener) {
    this.fee = fee;
    this.cardNo = cardNo;
    this.cardPass = cardPass;
    this.cardId = cardId;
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
   * Each listener ignores events whose id differs from requestId, so only the latest post of this
   * instance is handled.
   */
  private void registerListeners() {
    if (Looper.myLooper() != null) {
      handler = new NetHandler();
    }
    // Without a Looper the caller gets -1 and payByCard sends nothing.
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
    // The buffer is read before cancelRequest because cancelRequest deletes its map entry.
    final ResponseBuffer pendingReq = pendingRequests.get(reqId);
    cancelRequest();
    // A missing or empty body gives -3, and so does a packet that fails isValid. On a first call,
    // response is still null when passed.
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
    // The status comes from getSessionId. Code 2 also clears the shared login state, and every
    // code, 0 included, reaches the callback unchanged.
    int error = response.getSessionId();
    switch (error) {
      case 0: {
        FileLogger.debug(tag, "success request data!", context);
        break;
      }
      case 2: {
        FileLogger.error(tag, "this error code is " + error, context);
        SessionState.loggedIn = false;
        SessionState.sessionId = null;
        break;
      }
      default: {
        FileLogger.error(tag, "this error code is " + error, context);
        break;
      }
    }
    notifyResult(response, error, null);
  }

  private void cancelRequest() {
    try {
      // If cancel throws, the exception is printed and the map removal below is skipped.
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
    // The URL is found by protocol code 207 under the recharge server key. The returned id drives
    // both the listener filter and pendingRequests.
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
   * The four fields go under the keys Fee, CardNo, CardPass and CardId. buildRequestBody packs
   * them with type byte 2.
   */
  private HashMap<String, String> buildParams() {
    FileLogger.debug("TAG", "Set request parameters!", context);
    NonNullMap<String, String> params = new NonNullMap<>();
    params.putNonNull("Fee", fee);
    params.putNonNull("CardNo", cardNo);
    params.putNonNull("CardPass", cardPass);
    params.putNonNull("CardId", cardId);
    return params;
  }

}
