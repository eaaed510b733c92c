package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppPromotionAward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwardListRequest extends AbstractRequest {
	
	public void requestAwards(Context context, NdCallbackListener<List<NdAppPromotionAward>> requestListener)
	{
		commandId 		= 1003;
		messageType 	= 0;
		serviceName 	= ServiceConfig.promotionService;
		
		this.start(context, requestListener);
	}

	@Override
	protected void addParams(HashMap params) {
		super.addParams(params);
	}

	@Override
	protected Object parseResponse(ResponsePacket2 response) {
		return parseAwards(response);
	}
	
	/**
	 * Notices create the award entries; AppGoodsList then fills app fields into the entry at the
	 * same index.
	 */
	protected List<NdAppPromotionAward> parseAwards(ResponsePacket2 response)
	{
		List<NdAppPromotionAward> awardList = new ArrayList<NdAppPromotionAward>();
		
		// A missing or empty Notices array yields an empty list, and goods data is then ignored.
		JSONArray array = response.getArrayField("Notices");
		if (null != array && array.length() > 0)
		{
			int size = array.length();
			for (int i = 0; i < size; i++)
			{
				String msg = array.optString(i, "");
				NdAppPromotionAward award = new NdAppPromotionAward();				
				award.setAwardMessage(msg);
				
				awardList.add(award);
			}
		}
		
		array = response.getArrayField("AppGoodsList");
		if (null != array && array.length() > 0)
		{
			int size = array.length();
			for (int i = 0; i < size; i++)
			{
				try {
					// A malformed goods item is skipped and leaves its notice-only entry
					// unchanged.
					JSONObject jsonObj = array.getJSONObject(i);
					
					int appId = jsonObj.optInt("AppId", 0);
					String appName = jsonObj.optString("AppName", "");
					String goodsName = jsonObj.optString("GoodsName", "");
					int awardCount = jsonObj.optInt("AwardCount", 0);
					
					// Goods beyond the number of notices have no entry to fill and are dropped.
					if (awardList.size() > i)
					{
						NdAppPromotionAward award  = awardList.get(i);
						award.setAppId(appId);
						award.setAppName(appName);
						award.setAwardCount(awardCount);
						award.setAwardName(goodsName);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
			}
		}
		return awardList;
	}

	@Override
	protected void onError(int responseCode) {
		super.onError(responseCode);
	}
}
