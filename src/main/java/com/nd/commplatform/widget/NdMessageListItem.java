/*
 * Message list row with title, time, avatar, content and icon views, bound after inflation and
 * exposed for an adapter to fill.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.core.AppResources;

public class NdMessageListItem extends RelativeLayout {

	public TextView		titleView;
	public TextView		timeView;
	public ImageView	avatarView;
	public TextView		contentView;
	public ImageView	iconView;

	public NdMessageListItem(Context context) {
		super(context);
	}

	public NdMessageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdMessageListItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	/**
	 * All lookups happen once, and the fields are null before inflation finishes.
	 */
	private void bindViews() {
		titleView = (TextView) findViewById(AppResources.Id.itemPrimaryText);
		timeView = (TextView) findViewById(AppResources.Id.messageTime);
		avatarView = (ImageView) findViewById(AppResources.Id.itemAvatar);
		contentView = (TextView) findViewById(AppResources.Id.messageContent);
        // Hides carriage-return characters in the displayed message without changing the stored
        // text.
        contentView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		iconView = (ImageView) findViewById(AppResources.Id.messageIcon);
	}

}
