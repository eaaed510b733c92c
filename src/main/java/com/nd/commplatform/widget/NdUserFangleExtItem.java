/*
 * A list row inflated from XML that binds its title, subtitle, icon, content and gallery children
 * to public fields by id once inflation ends. Its content child is an NdTextView.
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

public class NdUserFangleExtItem extends RelativeLayout {

	public TextView titleView;
	public TextView subtitleView;
	public ImageView iconView;
	public NdTextView contentView;
	public Gallery imageGallery;

	public NdUserFangleExtItem(Context context) {
		super(context);
	}

	public NdUserFangleExtItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdUserFangleExtItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This runs only for XML inflation, so a row built with new keeps every field null.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	private void bindViews() {
		titleView = (TextView) findViewById(ResourceIds.Id.item_title);
		// The title is shown on a single line, with line breaks drawn as spaces.
		titleView.setTransformationMethod(SingleLineTransformationMethod
				.getInstance());
		subtitleView = (TextView) findViewById(ResourceIds.Id.item_subtitle);
		iconView = (ImageView) findViewById(ResourceIds.Id.item_icon);
		contentView = (NdTextView) findViewById(ResourceIds.Id.item_content);
		imageGallery = (Gallery) findViewById(ResourceIds.Id.item_gallery);
	}

}
