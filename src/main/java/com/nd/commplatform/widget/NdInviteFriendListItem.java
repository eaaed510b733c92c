/*
 * Row for an invite-friends list holding a name, avatar, status and subtitle view, bound once
 * after inflation and exposed as public fields for an adapter to fill.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.core.AppResources;

public class NdInviteFriendListItem extends RelativeLayout {

	public TextView		nameView;
	public ImageView	avatarView;
	public TextView		statusView;
	public TextView		subtitleView;

	public NdInviteFriendListItem(Context context) {
		super(context);
	}

	public NdInviteFriendListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdInviteFriendListItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The fields stay null until inflation finishes, so an adapter can fill them only on inflated
	 * rows.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	/**
	 * Uses the shared primary, avatar, secondary and detail ids, so the layout must define views
	 * with these ids and types.
	 */
	private void bindViews() {
		nameView = (TextView) findViewById(AppResources.Id.itemPrimaryText);
		avatarView = (ImageView) findViewById(AppResources.Id.itemAvatar);
		statusView = (TextView) findViewById(AppResources.Id.itemSecondaryText);
		subtitleView = (TextView) findViewById(AppResources.Id.itemDetailText);
	}
}
