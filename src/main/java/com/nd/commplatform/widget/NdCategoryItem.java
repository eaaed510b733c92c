/*
 * Category row layout that exposes its title text view as a public field. The field is looked up
 * by id in onFinishInflate, so it stays null for instances built in code without inflated
 * children.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.request.AppResources;

public class NdCategoryItem extends RelativeLayout {
	public TextView titleText;

	public NdCategoryItem(Context context) {
		super(context);
	}

	public NdCategoryItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdCategoryItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();

		initViews();
	}

	private void initViews() {
		titleText = (TextView) findViewById(AppResources.Id.categoryTitle);
	}
}
