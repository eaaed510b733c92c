/*
 * Row layout for one property entry, exposing the icon, title and arrow views that
 * NdAppPropertyHolder changes when it enables or disables the row. The views are resolved by id in
 * onFinishInflate, so the fields are null until the layout has been inflated.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.request.AppResources;

public class NdAppPropertyItem extends RelativeLayout {
	public ImageView icon;
	public TextView title;
	public ImageView arrow;

	public NdAppPropertyItem(Context context) {
		super(context);
	}

	public NdAppPropertyItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdAppPropertyItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();

		initViews();
	}
	
	private void initViews() {
		icon = (ImageView) findViewById(AppResources.Id.propertyItemIcon);
		title = (TextView) findViewById(AppResources.Id.propertyItemTitle);
		arrow = (ImageView) findViewById(AppResources.Id.propertyItemArrow);
	}
}
