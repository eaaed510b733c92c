/*
 * Fetches one product's details by id and hands the listener an NdProductInfo. requestProductInfo
 * stores the context, listener and id, registerCallbacks builds a NetHandler with listeners, and
 * sendRequest posts the packet and keeps its ResponseBuffer in pendingRequests under the returned
 * request id. When the handler reports a state for that id, verifyCallStack checks the buffer and
 * reads a code from getSessionId. Only code 0 leads to deliverProductInfo, which turns the reply's
 * string fields and FeeInfo JSON into the product. Every outcome reaches the listener through
 * notifyResult: -1, -2 or -3 for local failures and the server's code otherwise.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdFeeInfo;
import com.nd.commplatform.entry.NdFeeInfoConsumer;
import com.nd.commplatform.entry.NdFeeInfoSubscribe;
import com.nd.commplatform.entry.NdProductInfo;
import com.nd.commplatform.entry.NdVirtualCurrency;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfoRequest extends GuardedRequest
{
  /**
   * Created only when the calling thread has a Looper; if it stays null, requestProductInfo stops
   * before anything is sent.
   */
  private NetHandler handler;
  /**
   * Holds the buffer of each posted request under the id postRequest returned; sendRequest adds
   * the entry and removeRequest drops it.
   */
  private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap();
  private String productId;
  private final short productCode = 610;
  /**
   * Id of the latest request; each listener ignores callbacks that carry any other id.
   */
  private int requestId;
  /**
   * Null until verifyCallStack builds it from a non-empty body, so the -1 and -2 results carry
   * null.
   */
  private ResponsePacket2 response;

  /**
   * Returns the id from sendRequest, or -1 when no handler could be made, in which case
   * registerCallbacks has already sent -1 to the listener.
   */
  public int requestProductInfo(String id, Context context, NdCallbackListener<NdProductInfo> listener)
  {
    this.context = context;
    this.callback = listener;
    this.productId = id;
    // Must run before sendRequest, because the handler it creates is passed to postRequest.
    registerCallbacks();
    if (this.handler == null) {
      return -1;
    }
    FileLogger.debug(this.tag, "begin request data!", context);
    return sendRequest();
  }

  /**
   * A NetHandler can only be built on a thread with a Looper; without one the listener gets -1 and
   * nothing is sent.
   */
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
        // Only a state report for the current request id is processed.
        if (id == ProductInfoRequest.this.requestId) {
          verifyCallStack(id);
        }
      }
    });
    this.handler.setOnStartListener(new NetHandler.OnStartListener()
    {
      public void onStart(int id, int status) {
        // A nonzero start status for the current request is reported as -2 with no data.
        if ((status != 0) && 
          (id == ProductInfoRequest.this.requestId)) {
          notifyResult(response, -2, null);
        }
      }
    });
    this.handler.setOnErrorListener(new NetHandler.OnErrorListener()
    {
      public void onError(int id, int status, Exception exception) {
        if ((id == ProductInfoRequest.this.requestId) && (status != 0))
          notifyResult(response, -2, null);
      }
    });
  }

  private void verifyCallStack(int id) {
    // The buffer is read before removeRequest removes its map entry.
    ResponseBuffer buffer = (ResponseBuffer)this.pendingRequests.get(Integer.valueOf(id));
    removeRequest();
    // An absent or empty body gives -3 before any parsing is tried.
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
    // The value from getSessionId is the result code: 0 delivers data, 2 also resets SessionState,
    // and any other value goes to the listener unchanged with no data.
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

      deliverProductInfo(i);
    }
  }

  private void deliverProductInfo(int code)
  {
    NdProductInfo productInfo = new NdProductInfo();
    productInfo.setProductId(this.response.getStringField("ProductId"));
    productInfo.setProductName(this.response.getStringField("ProductName"));

    // A blank CateId is stored as null, not as an empty string.
    String str = this.response.getStringField("CateId");
    if (str.trim().equals("".trim())) {
      str = null;
    }
    productInfo.setCateId(str);
    str = this.response.getStringField("OriginPrice");
    // A non-blank price is reformatted to two decimals before parsing, so "12.5" becomes "12.50"
    // and parses back to 12.5; a null or blank value reaches NumberUtil.formatDecimal unchanged.
    if ((str != null) && 
      (!str.trim().equals("".trim()))) {
      double d1 = Double.parseDouble(str);
      str = new DecimalFormat("0.00").format(d1);
    }
    productInfo.setOrignPrice(Double.parseDouble(NumberUtil.formatDecimal(str, 
      2)));
    str = this.response.getStringField("SalePrice");
    if ((str != null) && 
      (!str.trim().equals("".trim()))) {
      double d2 = Double.parseDouble(str);
      str = new DecimalFormat("0.00").format(d2);
    }
    productInfo.setSalePrice(Double.parseDouble(NumberUtil.formatDecimal(str, 
      2)));

    str = this.response.getStringField("CheckSum");
    if (str.trim().equals("".trim())) {
      str = null;
    }
    productInfo.setCheckSum(str);

    // A missing Unit and the literal text "null" are both stored as an empty string; GoodsDesc
    // below follows the same rule.
    str = this.response.getStringField("Unit");
    if ((str != null) && (!"null".equals(str.trim())))
      productInfo.setUnit(str);
    else {
      productInfo.setUnit("");
    }
    str = this.response.getStringField("GoodsDesc");
    if ((str != null) && (!"null".equals(str.trim())))
      productInfo.setDesc(str);
    else {
      productInfo.setDesc("");
    }
    NdFeeInfo feeInfo = new NdFeeInfo();
    // FeeType defaults to 0 when missing or blank; a non-numeric value makes parseInt throw.
    int i = 0;
    String feeType = this.response.getStringField("FeeType");
    if ((feeType != null) && (!feeType.trim().equals("".trim()))) {
      i = Integer.parseInt(feeType);
    }
    feeInfo.setFeeType(i);
    JSONObject feeJson;
    NdFeeInfoSubscribe subscribe;
    // Bit 2 of FeeType adds subscription data from the FeeInfo JSON string; a JSONException is
    // logged and leaves the subscription unset.
    if ((i & 2) != 0) {
      try {
        feeJson = new JSONObject(this.response.getStringField("FeeInfo"));
        subscribe = new NdFeeInfoSubscribe();
        subscribe.setAuthCntPerGoods(feeJson.getInt("AuthCntPerGoods"));
        subscribe.setTimeLong(feeJson.getInt("TimeLong"));
        feeInfo.setFeeInfoSubscribe(subscribe);
        parseVirtualCurrency(feeInfo, feeJson);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // This test does not depend on the bit 2 test, so FeeType 6 fills both subscription and
    // consumer data. When bit 4 is clear, the else branch parses the currency fields, so for
    // FeeType 2 they are read twice from the same JSON.
    if ((i & 4) != 0) {
      try {
        feeJson = new JSONObject(this.response.getStringField("FeeInfo"));
        NdFeeInfoConsumer consumer = new NdFeeInfoConsumer();
        consumer.setBuyLimitPerUser(feeJson.getInt("BuyLimitPerUser"));
        // A missing key stays null; "a,b" splits into two periods, while an empty value or the
        // text "null" gives an empty array.
        String limitTimePeriod = feeJson.optString("LimitTimePeriod", null);
        if ((limitTimePeriod != null) && (limitTimePeriod.length() > 0) && (!"null".equals(limitTimePeriod.trim()))) {
          consumer.setLimitTimePeriod(limitTimePeriod.split(","));
        } else {
          consumer.setLimitTimePeriod(new String[0]);
        }
        consumer.setStockCount(feeJson.getInt("StockCount"));
        feeInfo.setFeeInfoConsumer(consumer);
        parseVirtualCurrency(feeInfo, feeJson);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      try {
        feeJson = new JSONObject(this.response.getStringField("FeeInfo"));
        parseVirtualCurrency(feeInfo, feeJson);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    productInfo.setFeeInfo(feeInfo);
    notifyResult(this.response, code, productInfo);
  }

  private void parseVirtualCurrency(NdFeeInfo feeInfo, JSONObject json) throws JSONException {
    // getString throws when Money is absent, and the callers catch that. "", "0" and every value
    // other than "1" keep BEAN91; only "1" selects CUSTOM.
    String str = json.getString("Money");
    Object currencyType = NdVirtualCurrency.NdVirtualCurrencyType.BEAN91;
    if ((str == null) || (str.trim().equals("".trim())) || 
      (str.equals("0"))) {
      currencyType = NdVirtualCurrency.NdVirtualCurrencyType.BEAN91;
    } else if (str.equals("1"))
    {
      currencyType = NdVirtualCurrency.NdVirtualCurrencyType.CUSTOM;
    }
    feeInfo.setVirtualCurrencyType((NdVirtualCurrency.NdVirtualCurrencyType)currencyType);
    // Any nonzero Limited, for example 1, marks the item usable only on the purchasing device.
    int i = json.getInt("Limited");
    feeInfo.setUsableOnlyOnPurchasedDevice(0 != i);
  }

  private void removeRequest() {
    // Errors from cancelling are logged and swallowed, so verifyCallStack still goes on to parse
    // the buffer.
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
    // The code 610 is used twice: here, together with ServiceConfig.serverUrl, to look up the URL,
    // and in buildRequestBody as the packet's command.
    this.requestId = HttpRequestManager.getInstance().postRequest(ServerConfigCache.getInstance()
      .lookupString(610, ServiceConfig.serverUrl), buildRequestBody(), buffer, null, this.handler, this.context);
    // Keyed by the returned id so verifyCallStack can find this buffer when the state callback for
    // that id arrives.
    this.pendingRequests.put(Integer.valueOf(this.requestId), buffer);
    return this.requestId;
  }

  private byte[] buildRequestBody() {
    return new RequestPacketBuilder((byte)0, (short)610, this.context)
      .buildParamPacket(buildParams());
  }

  private HashMap<String, String> buildParams() {
    FileLogger.debug("TAG", "Set request parameters!", this.context);
    HashMap params = new HashMap();
    // ProductId is the only parameter and is sent exactly as the caller passed it.
    params.put("ProductId", this.productId);
    return params;
  }
}
