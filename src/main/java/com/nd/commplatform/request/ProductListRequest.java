/*
 * Fetches one page of products, filtered by app, category, fee type and package, and gives the
 * listener an NdPageList of NdProductInfo. requestProductList stores the filters and pagination,
 * registerCallbacks builds a NetHandler whose listeners react only to the current requestId, and
 * sendRequest posts the packet and keeps its ResponseBuffer in pendingRequests. When the state
 * callback fires, verifyCallStack parses the buffer and acts on the code from getSessionId. On 0,
 * deliverProductList builds one product per ProductList entry and wraps them with TotalCount and
 * the caller's pagination. Local failures reach the listener as -1 (no Looper), -2 (start or error
 * status) and -3 (empty or invalid data).
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Looper;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdFeeInfo;
import com.nd.commplatform.entry.NdFeeInfoConsumer;
import com.nd.commplatform.entry.NdFeeInfoSubscribe;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdProductInfo;
import com.nd.commplatform.entry.NdVirtualCurrency;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListRequest extends GuardedRequest
{
  private NetHandler handler;
  /**
   * Maps each request id to the buffer given to postRequest; an entry lives from sendRequest until
   * removeRequest.
   */
  private HashMap<Integer, ResponseBuffer> pendingRequests = new HashMap();
  private final short productCode = 603;
  private int appId;
  private String cateId;
  private int feeType;
  private int packageId;
  /**
   * Used twice: its page index and size become request parameters, and the same object is attached
   * to the returned page list.
   */
  private NdPagination pagination;
  /**
   * Latest request id; callbacks for any other id are ignored.
   */
  private int requestId;
  private ResponsePacket2 response;

  /**
   * Returns the posted request's id, or -1 without sending when no NetHandler could be built; in
   * that case the listener has already received -1.
   */
  public int requestProductList(int appId, String cateId, int feeType, int packageId, NdPagination pagination, Context context, NdCallbackListener<NdPageList<NdProductInfo>> listener)
  {
    this.context = context;
    this.callback = listener;
    this.appId = appId;
    this.cateId = cateId;
    this.feeType = feeType;
    this.packageId = packageId;
    this.pagination = pagination;
    // Must come before sendRequest, which passes this handler to postRequest.
    registerCallbacks();
    if (this.handler == null) {
      return -1;
    }
    FileLogger.debug(this.tag, "begin request data!", context);
    return sendRequest();
  }

  /**
   * Requires a Looper on the calling thread for the NetHandler; without one the listener gets -1
   * and nothing is sent.
   */
  private void registerCallbacks() {
    // Only a thread with a Looper gets a NetHandler; on any other thread the handler stays null.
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
        if (id == ProductListRequest.this.requestId) {
          verifyCallStack(id);
        }
      }
    });
    this.handler.setOnStartListener(new NetHandler.OnStartListener()
    {
      public void onStart(int id, int status) {
        // A nonzero start status for the current id is reported as -2.
        if ((status != 0) && 
          (id == ProductListRequest.this.requestId)) {
          notifyResult(response, -2, null);
        }
      }
    });
    this.handler.setOnErrorListener(new NetHandler.OnErrorListener()
    {
      public void onError(int id, int status, Exception exception) {
        // Errors reported with status 0 are ignored; nonzero ones for the current id give -2.
        if ((id == ProductListRequest.this.requestId) && (status != 0)) {
          notifyResult(response, -2, null);
        }
      }
    });
  }

  private void verifyCallStack(int id) {
    // Fetched before removeRequest drops the map entry.
    ResponseBuffer buffer = (ResponseBuffer)this.pendingRequests.get(Integer.valueOf(id));
    removeRequest();
    if ((buffer.getData() == null) || 
      (buffer.getData().length == 0)) {
      notifyResult(this.response, -3, null);
      return;
    }
    // Built only once the body is known to be non-empty; until then response is null, so the -3
    // above carries null.
    this.response = new ResponsePacket2(buffer.getData());
    if (!this.response.isValid()) {
      FileLogger.error(this.tag, "Invalid data!", this.context);
      notifyResult(this.response, -3, null);
      return;
    }
    // 0 leads to delivery; 2 clears the SessionState login flag and id before reporting 2; any
    // other code goes to the listener with no data.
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
      deliverProductList(i);
    }
  }

  private void deliverProductList(int code)
  {
    ArrayList products = new ArrayList();
    JSONArray productArray = this.response.getArrayField("ProductList");
    // A missing or empty ProductList yields an empty list, still paired with TotalCount.
    if ((productArray != null) && (productArray.length() > 0)) {
      int i = productArray.length();
      for (int j = 0; j < i; j++) {
        // Each entry has its own try. A missing ProductId, ProductName, price or FeeType skips
        // only that product, and the rest of the page is still built.
        try {
          JSONObject productJson = productArray.getJSONObject(j);
          NdProductInfo productInfo = new NdProductInfo();
          productInfo.setProductId(productJson.getString("ProductId"));
          productInfo.setProductName(productJson.getString("ProductName"));
          productInfo.setCateId(productJson.optString("CateId", null));
          // Prices are read directly as JSON numbers, with no two-decimal reformatting.
          productInfo.setOrignPrice(productJson.getDouble("OriginPrice"));
          productInfo.setSalePrice(productJson.getDouble("SalePrice"));
          productInfo.setCheckSum(productJson.optString("CheckSum", null));
          String str = productJson.optString("Unit", null);
          if ((str != null) && (!"null".equals(str.trim())))
            productInfo.setUnit(str);
          else {
            productInfo.setUnit("");
          }
          str = productJson.optString("GoodsDesc", null);
          if ((str != null) && (!"null".equals(str.trim())))
            productInfo.setDesc(str);
          else {
            productInfo.setDesc("");
          }
          NdFeeInfo feeInfo = new NdFeeInfo();
          int k = productJson.getInt("FeeType");
          feeInfo.setFeeType(k);
          // These branches exclude one another and bit 2 is tested first, so FeeType 6 takes only
          // the subscription branch.
          if ((k & 2) != 0) {
            try {
              // A JSONException inside a fee branch is caught there, so the product is still added
              // with whatever fee data was set before the failure.
              JSONObject feeJson = productJson.getJSONObject("FeeInfo");
              NdFeeInfoSubscribe subscribe = new NdFeeInfoSubscribe();
              subscribe.setAuthCntPerGoods(feeJson.getInt("AuthCntPerGoods"));
              subscribe.setTimeLong(feeJson.getInt("TimeLong"));
              feeInfo.setFeeInfoSubscribe(subscribe);
              parseVirtualCurrency(feeInfo, feeJson);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          } else if ((k & 4) != 0) {
            try {
              JSONObject feeJson = productJson.getJSONObject("FeeInfo");
              NdFeeInfoConsumer consumer = new NdFeeInfoConsumer();
              consumer.setBuyLimitPerUser(feeJson.getInt("BuyLimitPerUser"));
              String limitTimePeriod = feeJson.optString("LimitTimePeriod", null);
              // "a,b" gives two periods; a missing or empty value or the text "null" gives an
              // empty array.
              if ((limitTimePeriod != null) && (limitTimePeriod.length() > 0) && (!"null".equals(limitTimePeriod.trim())))
              {
                consumer.setLimitTimePeriod(limitTimePeriod.split(","));
              }
              else {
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
              JSONObject feeJson = productJson.getJSONObject("FeeInfo");
              parseVirtualCurrency(feeInfo, feeJson);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          productInfo.setFeeInfo(feeInfo);
          products.add(productInfo);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
    // A missing or blank TotalCount counts as 0; a non-numeric value makes parseInt throw.
    String str = this.response.getStringField("TotalCount");
    if ((str == null) || (str.trim().equals("".trim()))) {
      str = "0";
    }
    NdPageList pageList = createPageList();
    // The count comes from the server's TotalCount, not from products.size(), so it may differ
    // from the number of entries on this page.
    pageList.setTotalCount(Integer.parseInt(str));
    pageList.setList(products);
    notifyResult(this.response, code, pageList);
  }

  private NdPageList createPageList() {
    NdPageList pageList = new NdPageList();
    pageList.setPagination(this.pagination);
    return pageList;
  }

  private void parseVirtualCurrency(NdFeeInfo feeInfo, JSONObject json) throws JSONException {
    // Only "1" selects CUSTOM; "", "0" and any other value keep BEAN91. An absent Money or Limited
    // key throws to the caller's catch.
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
    int i = json.getInt("Limited");
    // Any nonzero Limited marks the item usable only on the purchasing device.
    feeInfo.setUsableOnlyOnPurchasedDevice(0 != i);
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
    // The code 603 is used twice: here, together with ServiceConfig.serverUrl, to look up the URL,
    // and in buildRequestBody as the packet's command.
    this.requestId = HttpRequestManager.getInstance().postRequest(ServerConfigCache.getInstance()
      .lookupString(603, ServiceConfig.serverUrl), buildRequestBody(), buffer, null, this.handler, this.context);
    this.pendingRequests.put(Integer.valueOf(this.requestId), buffer);
    return this.requestId;
  }

  private byte[] buildRequestBody() {
    return new RequestPacketBuilder((byte)0, (short)603, this.context)
      .buildParamPacket(buildParams());
  }

  private HashMap<String, String> buildParams() {
    FileLogger.debug("TAG", "Set request parameters!", this.context);
    HashMap params = new HashMap();
    params.put("AppId", String.valueOf(this.appId));
    // CateId is sent only when non-null; every other parameter is always sent.
    if (this.cateId != null) {
      params.put("CateId", this.cateId);
    }
    params.put("FeeType", String.valueOf(this.feeType));

    // PageNo is taken from the pagination's getPageIndex value, and PageSize from getPageSize.
    params.put("PageNo", String.valueOf(this.pagination
      .getPageIndex()));
    params.put("PageSize", String.valueOf(this.pagination
      .getPageSize()));
    params.put("PackageId", String.valueOf(this.packageId));
    return params;
  }
}
