/*
 * A list row inflated from XML that binds its title, subtitle, icon, content and gallery children
 * to public fields by id once inflation ends. Here the content child is a plain TextView.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.request.ResourceIds;

public class NdUserFangleItem extends RelativeLayout {

	public TextView titleView;
	public TextView subtitleView;
	public ImageView iconView;
	public TextView contentView;
	public Gallery imageGallery;

	public NdUserFangleItem(Context context) {
		super(context);
	}

	public NdUserFangleItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdUserFangleItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Binding waits for inflation to finish, so a row made directly in code leaves every field
	 * null.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	private void bindViews() {
		titleView = (TextView) findViewById(ResourceIds.Id.item_title);
		// Line breaks in the title are drawn as spaces to keep it on one line.
		titleView.setTransformationMethod(SingleLineTransformationMethod
				.getInstance());
		subtitleView = (TextView) findViewById(ResourceIds.Id.item_subtitle);
		iconView = (ImageView) findViewById(ResourceIds.Id.item_icon);
		contentView = (TextView) findViewById(ResourceIds.Id.item_content);
		imageGallery = (Gallery) findViewById(ResourceIds.Id.item_gallery);
	}

}
