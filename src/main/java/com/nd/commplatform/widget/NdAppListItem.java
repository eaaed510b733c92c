/*
 * List-row layout that exposes its icon, name, rating bar and subtitle views as public fields for
 * adapters to fill. The fields are looked up by id only in onFinishInflate. They stay null for
 * rows built in code without inflating children, or when the layout lacks those ids.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.request.AppResources;

public class NdAppListItem extends RelativeLayout {
	public ImageView iconView;
	public TextView nameView;
	public RatingBar ratingBar;
	public TextView opinionView;

	public NdAppListItem(Context context) {
		super(context);
	}

	public NdAppListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdAppListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();

		// onFinishInflate runs after the XML children are added, which is the earliest point at
		// which findViewById can see them.
		initViews();
	}

	private void initViews() {
		iconView = (ImageView) findViewById(AppResources.Id.appListItemIcon);
		nameView = (TextView) findViewById(AppResources.Id.appListItemTitle);
		ratingBar = (RatingBar) findViewById(AppResources.Id.appListItemRating);
		opinionView = (TextView) findViewById(AppResources.Id.appListItemSubtitle);
	}
}
