/*
 * Section header row for a friends list. After inflation it looks up its title text view, so an
 * adapter can set the section name through the public field.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.core.AppResources;

public class NdFriendSectionHeader extends RelativeLayout {

	public TextView	titleView;
	
	public NdFriendSectionHeader(Context context) {
		super(context);
	}
	
	public NdFriendSectionHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NdFriendSectionHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Child views exist only once inflation finishes, so titleView stays null until this runs.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}
	
	private void bindViews() {
		titleView = (TextView) findViewById(AppResources.Id.sectionHeaderTitle);
	}
}
