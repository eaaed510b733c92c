/*
 * List row that combines a section header and a user item. Both are found by id after inflation
 * and exposed as public fields, so an adapter can show or hide the header and fill the user row.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.nd.commplatform.internal.core.AppResources;

public class NdFriendSectionListItem extends RelativeLayout {

	public NdFriendSectionHeader		header;
	public NdUserListItem				userItem;
	
	public NdFriendSectionListItem(Context context) {
		super(context);
	}
	
	public NdFriendSectionListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NdFriendSectionListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}
	
	/**
	 * The casts require views with these ids to have exactly these types, otherwise a
	 * ClassCastException is thrown.
	 */
	private void bindViews() {
		header = (NdFriendSectionHeader) findViewById(AppResources.Id.sectionHeader);
		userItem = (NdUserListItem) findViewById(AppResources.Id.sectionUserItem);
	}
}
