/*
 * Sends a use sign to the server and checks the reply code. requestUseSign stores the sign,
 * context and listener, registerCallbacks builds a NetHandler when the thread has a Looper, and
 * sendRequest posts the packet and records its buffer in pendingRequests under the returned id.
 * When the handler's state callback fires for that id, verifyCallStack reads and validates the
 * buffer and acts on the code from getSessionId. The listener receives -1, -2, -3 or the server's
 * nonzero code; code 0 is only logged.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdProductOwnershipInfo;

import java.util.HashMap;

public class UseSignRequest extends GuardedRequest
{
  private NetHandler handler;
  private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap();
  private final short productCode = 609;
  private String useSign;
  private int requestId;
  private ResponsePacket2 response;

  /**
   * Returns the request id from sendRequest; any result arrives later through the listener.
   */
  public int requestUseSign(String sign, Context context, NdCallbackListener<NdProductOwnershipInfo> listener)
  {
    this.context = context;
    this.useSign = sign;
    this.callback = listener;

    registerCallbacks();
    FileLogger.debug(this.tag, "begin request data!", context);
    return sendRequest();
  }

  private void registerCallbacks() {
    // A NetHandler is built only on a thread with a Looper; otherwise the listener gets -1 at
    // once.
    if (Looper.myLooper() != null) {
      this.handler = new NetHandler();
    }
    if (this.handler == null) {
      notifyResult(this.response, -1, null);
      return;
    }
    this.handler.setOnStateListener(new NetHandler.OnStateListener()
    {
      public void onState(int id, int status) {
        // State reports for any id other than the latest request are dropped.
        if (id == UseSignRequest.this.requestId) {
          verifyCallStack(id);
        }
      }
    });
    this.handler.setOnStartListener(new NetHandler.OnStartListener()
    {
      public void onStart(int id, int status) {
        if ((status != 0) && 
          (id == UseSignRequest.this.requestId)) {
          notifyResult(response, -2, null);
        }
      }
    });
    this.handler.setOnErrorListener(new NetHandler.OnErrorListener()
    {
      public void onError(int id, int status, Exception exception) {
        if ((id == UseSignRequest.this.requestId) && (status != 0)) {
          // Errors with status 0 are ignored; nonzero ones for the current id give -2.
          notifyResult(response, -2, null);
        }
      }
    });
  }

  private void verifyCallStack(int id) {
    // Read before removeRequest removes the entry.
    ResponseBuffer buffer = (ResponseBuffer)this.pendingRequests.get(Integer.valueOf(id));
    removeRequest();
    if ((buffer.getData() == null) || 
      (buffer.getData().length == 0)) {
      notifyResult(this.response, -3, null);
      return;
    }
    this.response = new ResponsePacket2(buffer.getData());
    if (!this.response.isValid()) {
      FileLogger.error(this.tag, "Invalid data!", this.context);
      notifyResult(this.response, -3, null);
      return;
    }
    // 2 clears the SessionState login flag and id before reporting 2; any other nonzero code goes
    // to the listener with no data.
    int i = this.response.getSessionId();
    switch (i) {
    default: 
      FileLogger.error(this.tag, "this error code is " + i, this.context);
      notifyResult(this.response, i, null);
      break;
    case 2: 
      // error code 2 also clears the shared session state
      FileLogger.error(this.tag, "this error code is " + i, this.context);
      SessionState.loggedIn = false;
      SessionState.sessionId = null;
      notifyResult(this.response, i, null);
      break;
    case 0: 
      FileLogger.debug(this.tag, "success request data!", this.context);
      break;
    }
  }

  private void removeRequest() {
    try {
      HttpRequestManager.getInstance().cancelRequest(this.requestId, this.handler);
      this.pendingRequests.remove(Integer.valueOf(this.requestId));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private int sendRequest() {
    ResponseBuffer buffer = new ResponseBuffer();
    // The code 609 is used twice: here, together with ServiceConfig.serverUrl, to look up the URL,
    // and in buildRequestBody as the packet's command.
    this.requestId = HttpRequestManager.getInstance().postRequest(ServerConfigCache.getInstance()
      .lookupString(609, ServiceConfig.serverUrl), buildRequestBody(), buffer, null, this.handler, this.context);
    this.pendingRequests.put(Integer.valueOf(this.requestId), buffer);
    return this.requestId;
  }

  private byte[] buildRequestBody() {
    return new RequestPacketBuilder((byte)0, (short)609, this.context)
      .buildParamPacket(buildParams());
  }

  private HashMap<String, String> buildParams() {
    FileLogger.debug("TAG", "Set request parameters!", this.context);
    HashMap params = new HashMap();
    // UseSign is the only parameter and is sent exactly as given.
    params.put("UseSign", this.useSign);
    return params;
  }
}
