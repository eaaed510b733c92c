/*
 * A user list row inflated from XML that binds its name, avatar, description and badge views to
 * public fields by id once inflation ends.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.request.ResourceIds;

public class NdUserListItem extends RelativeLayout {

	public TextView nameView;
	public ImageView avatarView;
	public TextView descriptionView;
	public ImageView badgeView;

	public NdUserListItem(Context context) {
		super(context);
	}

	public NdUserListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdUserListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only XML inflation reaches this, so a row constructed in code has null fields.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	private void bindViews() {
		// The name and description reuse the item_title and item_content ids shared with the other
		// item rows.
		this.nameView = (TextView) findViewById(ResourceIds.Id.item_title);
		this.avatarView = (ImageView) findViewById(ResourceIds.Id.item_icon);
		this.descriptionView = (TextView) findViewById(ResourceIds.Id.item_content);
		this.badgeView = (ImageView) findViewById(ResourceIds.Id.item_badge);
	}

}
