/*
 * Category row with an icon beside the title, exposing both views as public fields that are filled
 * in onFinishInflate.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.request.AppResources;

public class NdCategoryPlusImageItem extends RelativeLayout {
	public TextView titleView;
	public ImageView iconView;

	public NdCategoryPlusImageItem(Context context) {
		super(context);
	}

	public NdCategoryPlusImageItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdCategoryPlusImageItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();

		initViews();
	}

	private void initViews() {
		iconView = (ImageView) findViewById(AppResources.Id.categoryIcon);
		// The title uses the same id as NdCategoryItem, so layouts for either row can name it the
		// same way.
		titleView = (TextView) findViewById(AppResources.Id.categoryTitle);
	}
}
