/*
 * Leaderboard row with rank, avatar, name and score views, found by id once inflation finishes and
 * exposed as public fields for an adapter.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.core.AppResources;

public class NdLeaderBoardListItem extends RelativeLayout {

	public TextView		rankView;
	public ImageView	avatarView;
	public TextView		nameView;
	public TextView		scoreView;

	public NdLeaderBoardListItem(Context context) {
		super(context);
	}

	public NdLeaderBoardListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdLeaderBoardListItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	/**
	 * The rank goes in the primary-text view and the name in the secondary-text view, ids that
	 * other rows use for names and statuses, so layouts must follow this mapping.
	 */
	private void bindViews() {
		rankView = (TextView) findViewById(AppResources.Id.itemPrimaryText);
		avatarView = (ImageView) findViewById(AppResources.Id.itemAvatar);
		nameView = (TextView) findViewById(AppResources.Id.itemSecondaryText);
		scoreView = (TextView) findViewById(AppResources.Id.itemScore);
	}
}
