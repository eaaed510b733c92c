/*
 * Fetches a help text from the recharge server using protocol 202 and a default packet that
 * carries no parameters. request stores the context and callback, binds a NetHandler to the
 * calling thread's Looper and posts. When this request's state event arrives, verifyCallStack
 * validates the buffered reply. On status 0 it passes the HelpText field as the result; other
 * statuses are forwarded without one, and 2 also clears the shared session.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;

import java.util.HashMap;

public class HelpTextRequest extends GuardedRequest {

  private int requestId;
  private NetHandler handler;
  private ResponsePacket2 response;
  private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap<>();

  public HelpTextRequest() {}

  /**
   * Returns the id from sendRequest, or -1 without posting when registerListeners already
   * reported -1.
   */
  public int request(Context ctx, final NdCallbackListener listener) {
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
   * When the thread has no Looper, the handler stays null and the callback receives -1 before
   * request returns -1.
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
        // Only events for the stored requestId reach verifyCallStack; events for other ids are
        // dropped.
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
    // The buffer lookup precedes cancelRequest because cancelling removes the map entry.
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
    // Codes are read with getSessionId. 0 yields the help text, 2 logs the session out, and any
    // other code is forwarded as is.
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

  private void onSuccess(int error) {
    // The callback's result is this single string field rather than the packet.
    String result = response.getStringField("HelpText");
    notifyResult(response, error, result);
  }

  private void cancelRequest() {
    try {
      // An exception from cancel is printed and leaves the buffer entry in the map.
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
    // Code 202 is written as a literal here and must match the code in buildRequestBody.
    requestId = httpRequestManager
        .post(serverConfigCache.lookupString(202,
            ServiceConfig.RECHARGE_SERVER), buildRequestBody(), responseBuffer, null,
            handler, context);
    pendingRequests.put(requestId, responseBuffer);
    return this.requestId;
  }

  private byte[] buildRequestBody() {
    // Type byte 0 and buildDefaultPacket mean no parameter map is built for this request.
    return new RequestPacketBuilder((byte) 0,
        (short) 202, context).buildDefaultPacket();
  }

}
