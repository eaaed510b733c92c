/*
 * Builds a promotions query with command 1001 and turns the reply's AppList into NdAppPromotion
 * entries, leaving out apps already installed on the device. requestPromotions stores the display
 * limit and the Context before start, because addParams reads the limit and the parse step needs
 * the Context to ask the PackageManager about each package.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.TextUtils;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppPromotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPromotionRequest extends AbstractRequest {
	
	private int maxDisplay = 0;
	private Context context;
	
	public void requestPromotions(Context context, int maxDisplay, NdCallbackListener<List<NdAppPromotion>> listener) {
		this.maxDisplay = maxDisplay;
		this.context = context;
		this.commandId = 1001;
		this.messageType = 0;
		this.serviceName = ServiceConfig.defaultServiceName;
		start(context, listener);
	}
	
	@Override
	protected void addParams(HashMap params) {
		super.addParams(params);
		// A negative limit is sent as 0, so -3 goes out as "0"; zero and positive values are sent
		// unchanged.
		params.put("MaxDisplay", String.valueOf(maxDisplay < 0 ? 0 : maxDisplay));
	}
	
	protected List<NdAppPromotion> parsePromotions(ResponsePacket2 response) {
		List<NdAppPromotion> result = new ArrayList<NdAppPromotion>();
		JSONArray array = response.getArrayField("AppList");
		// A missing or empty AppList gives an empty list, never null.
		if (array != null && array.length() > 0) {
			int count = array.length();
			for (int index = 0; index < count; ++index) {
				try {
					JSONObject item = array.getJSONObject(index);
					// An item whose SoftIdentify names an installed package is skipped; a JSON
					// null or empty identify keeps the item.
					if (!item.isNull("SoftIdentify")) {
						String identify = item.optString("SoftIdentify", "");
						if (!TextUtils.isEmpty(identify) && isPackageInstalled(identify)) {
							continue;
						}
					}
					
					NdAppPromotion promotion = new NdAppPromotion();
					promotion.setAppId(item.optInt("AppId", 0));
					promotion.setAppName(item.optString("AppName", ""));
					promotion.setIconChecksum(item.optString("CheckSum", ""));
					promotion.setAwardName(item.optString("GoodsName", ""));
					promotion.setAwardCount(item.optInt("AwardCount", 0));
					// Note and Ext are checked for JSON null first, so that case is stored
					// explicitly as an empty string.
					if (!item.isNull("Note")) {
						promotion.setDesc(item.optString("Note", ""));	
					} else {
						promotion.setDesc("");
					}
					if (!item.isNull("Ext")) {
						String str = item.optString("Ext", "");
						promotion.setExt(str);
					} else {
						promotion.setExt("");
					}
					result.add(promotion);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	@Override
	protected void onError(int code) {
		super.onError(code);
	}
	
	/**
	 * getPackageInfo throws when the package is not installed, and any exception here is treated
	 * as not installed.
	 */
	private boolean isPackageInstalled(String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	protected Object parseResponse(ResponsePacket2 data) {
		return parsePromotions(data);
	}
	
}
