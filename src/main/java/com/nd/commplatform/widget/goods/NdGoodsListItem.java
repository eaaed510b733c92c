/*
 * A list-row layout that, once its XML children are inflated, looks up five child views by id and
 * holds them in public fields for callers to fill in.
 */
package com.nd.commplatform.widget.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.request.ResourceIds;

public class NdGoodsListItem extends RelativeLayout{

	/**
	 * These fields stay null until inflation finishes, so a row built in code without inflated
	 * children keeps them null.
	 */
	public TextView titleText;
	public TextView priceText;
	public TextView countText;
	public ImageView iconImage;
	public ImageView badgeImage;
	
	public NdGoodsListItem(Context context) {
		super(context);
	}
	
	public NdGoodsListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NdGoodsListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so lookup must happen here.
		initViews();
	}
	
	private void initViews(){
		titleText = (TextView) findViewById(ResourceIds.Id.titleText);
		priceText = (TextView) findViewById(ResourceIds.Id.priceText);
		countText = (TextView) findViewById(ResourceIds.Id.cartCountText);
		iconImage = (ImageView) findViewById(ResourceIds.Id.iconImage);
		badgeImage = (ImageView) findViewById(ResourceIds.Id.badgeImage);
	}

}
