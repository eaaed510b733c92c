/*
 * Asks the server whether the user may use a product and returns an NdProductOwnershipInfo.
 * requestOwnership stores the id, type and listener, registerCallbacks builds a NetHandler when
 * the thread has a Looper, and sendRequest posts the packet and keeps its buffer in
 * pendingRequests under the returned id. On a state callback for that id, verifyCallStack checks
 * and parses the buffer. Code 0 leads to deliverOwnership, which reads CanUse, ErrCode and
 * ErrDesc. It then calls applyFeeType, which adds authorization details only when ownership was
 * granted.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdProductAuthInfo;
import com.nd.commplatform.entry.NdProductOwnershipInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductOwnershipRequest
  extends GuardedRequest
{
  private NetHandler handler;
  private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap();
  private final short productCode = 607;
  private String productId;
  private int requestId;
  private ResponsePacket2 response;
  private int requestType;
  
  /**
   * Returns the request id from sendRequest; the result itself arrives later through the listener.
   */
  public int requestOwnership(int type, String id, Context context, NdCallbackListener<NdProductOwnershipInfo> listener)
  {
    this.context = context;
    this.productId = id;
    this.callback = listener;
    this.requestType = type;
    registerCallbacks();
    FileLogger.debug(this.tag, "begin request data!", context);
    return sendRequest();
  }
  
  private void registerCallbacks() {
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
        // Only the current request's state report is processed.
        if (id == ProductOwnershipRequest.this.requestId) {
          verifyCallStack(id);
        }
      }
    });
    this.handler.setOnStartListener(new NetHandler.OnStartListener()
    {
      public void onStart(int id, int status) {
        if ((status != 0) && 
          (id == ProductOwnershipRequest.this.requestId)) {
          // A nonzero start status for the current id is reported as -2 with no data.
          notifyResult(response, -2, null);
        }
      }
    });
    this.handler.setOnErrorListener(new NetHandler.OnErrorListener()
    {
      public void onError(int id, int status, Exception exception) {
        if ((id == ProductOwnershipRequest.this.requestId) && (status != 0)) {
          notifyResult(response, -2, null);
        }
      }
    });
  }
  
  private void verifyCallStack(int id) {
    // Read before removeRequest drops the map entry.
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
    // 0 leads to delivery; 2 clears the SessionState login flag and id before reporting 2; any
    // other code is passed on with no data.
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
      deliverOwnership(i);
    }
  }
  
  private void deliverOwnership(int code)
  {
    NdProductOwnershipInfo ownershipInfo = new NdProductOwnershipInfo();
    ownershipInfo.setProductId(this.productId);
    String str = this.response.getStringField("CanUse");
    // Ownership is granted only when CanUse trims to "1"; a missing value or any other text denies
    // it.
    boolean bool = false;
    if ((str != null) && 
      (str.trim().equals("1"))) {
      bool = true;
    }
    ownershipInfo.setOwnership(bool);
    if (!bool) {
      str = this.response.getStringField("ErrCode");
      // ErrCode is clamped to 0..3 with 3 as the default. "2" stays 2, "5" and "-1" become 3, and
      // a missing or non-numeric value makes parseInt throw, which also leaves 3.
      int i = 3;
      try {
        i = Integer.parseInt(str);
      }
      catch (Exception e) {}
      if (i > 3) {
        i = 3;
      }
      if (i < 0) {
        i = 3;
      }
      ownershipInfo.setErrorCode(i);
      ownershipInfo.setErrorDesc(this.response
        .getStringField("ErrDesc"));
    }
    else {
      // A granted product always reports error code 0 and an empty description.
      ownershipInfo.setErrorCode(0);
      ownershipInfo.setErrorDesc("");
    }
    // Only the exact strings "1", "2" and "4" set a fee type; any other value, such as "6", leaves
    // the fee type and auth info as a new object has them.
    String feeType = this.response.getStringField("FeeType");
    if (feeType.equals("1")) {
      applyFeeType(1, ownershipInfo);
    } else if (feeType.equals("2")) {
      applyFeeType(2, ownershipInfo);
    } else if (feeType.equals("4")) {
      applyFeeType(4, ownershipInfo);
    }
    notifyResult(this.response, code, ownershipInfo);
  }
  
  private void applyFeeType(int feeType, NdProductOwnershipInfo ownershipInfo) {
    ownershipInfo.setFeeType(feeType);
    // Auth info is cleared first, so denied ownership always ends with null auth info.
    ownershipInfo.setAuthInfo(null);
    if (!ownershipInfo.hasOwnership()) {
      return;
    }
    JSONObject authJson;
    NdProductAuthInfo authInfo;
    String str;
    // Only 1, 2 or 4 reach this method, so exactly one branch runs; a JSONException in it leaves
    // auth info null.
    if ((feeType & 2) != 0) {
      try {
        authJson = this.response.getJsonBody().getJSONObject("AuthInfo");
        authInfo = new NdProductAuthInfo();
        str = authJson.getString("RemainCnt");
        // A blank RemainCnt leaves the remaining count unset instead of failing.
        if ((str != null) && (!str.trim().equals("".trim()))) {
          authInfo.setRemainCnt(Integer.parseInt(str));
        }
        str = authJson.optString("StartTime", null);
        // A missing StartTime or EndTime, or the text "null", leaves that time unset.
        if ((str != null) && (!"null".equals(str.trim()))) {
          authInfo.setStartTime(str);
        }
        str = authJson.optString("EndTime", null);
        if ((str != null) && (!"null".equals(str.trim()))) {
          authInfo.setEndTime(str);
        }
        parseUsableFlag(authInfo, authJson);
        ownershipInfo.setAuthInfo(authInfo);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else if ((feeType & 4) != 0) {
      try {
        authJson = this.response.getJsonBody().getJSONObject("AuthInfo");
        authInfo = new NdProductAuthInfo();
        str = authJson.getString("RemainCnt");
        if ((str != null) && (!str.trim().equals("".trim()))) {
          authInfo.setRemainCnt(Integer.parseInt(str));
        }
        parseUsableFlag(authInfo, authJson);
        ownershipInfo.setAuthInfo(authInfo);
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
    else if ((feeType & 1) != 0)
    {
      try {
        authJson = this.response.getJsonBody().getJSONObject("AuthInfo");
        authInfo = new NdProductAuthInfo();
        // For fee type 1 the remaining count is fixed at -1 rather than read from the reply.
        authInfo.setRemainCnt(-1);
        parseUsableFlag(authInfo, authJson);
        ownershipInfo.setAuthInfo(authInfo);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  
  private void parseUsableFlag(NdProductAuthInfo authInfo, JSONObject json) throws JSONException {
    int i = json.getInt("Limited");
    // Any nonzero Limited sets usable-on-current-device to true; an absent key throws to the
    // caller's catch.
    authInfo.setUsableOnCurrentDevice(0 != i);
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
    this.requestId = HttpRequestManager.getInstance().postRequest(ServerConfigCache.getInstance()
      .lookupString(607, ServiceConfig.serverUrl), buildRequestBody(), buffer, null, this.handler, this.context);
    this.pendingRequests.put(Integer.valueOf(this.requestId), buffer);
    return this.requestId;
  }
  
  private byte[] buildRequestBody() {
    return new RequestPacketBuilder((byte)0, (short)607, this.context)
      .buildParamPacket(buildParams());
  }
  
  private HashMap<String, String> buildParams() {
    FileLogger.debug("TAG", "Set request parameters!", this.context);
    HashMap params = new HashMap();
    // ProductId is the only parameter and is sent as the caller gave it.
    params.put("ProductId", this.productId);
    return params;
  }
}
