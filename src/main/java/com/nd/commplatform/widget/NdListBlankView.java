/*
 * Placeholder shown when a list has nothing to display. It switches between a hint line and a
 * message line so that exactly one of them is visible.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.core.AppResources;

public class NdListBlankView extends RelativeLayout {

	private TextView		messageView;
	private TextView		hintView;
	
	public NdListBlankView(Context context) {
		super(context);
	}
	
	public NdListBlankView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NdListBlankView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		messageView = (TextView) findViewById(AppResources.Id.blankMessage);
		hintView = (TextView) findViewById(AppResources.Id.blankHint);
	}

	/**
	 * Leaves the background unchanged, unlike the message path, which replaces it.
	 */
	public void showHint(int hintRes) {
		messageView.setVisibility(View.GONE);
		hintView.setVisibility(View.VISIBLE);
		hintView.setText(hintRes);
	}
	
	/**
	 * The background is set first, then the message line is shown and the hint hidden.
	 */
	private void showMessage(int messageRes, int backgroundRes) {
		setBackgroundResource(backgroundRes);
		messageView.setVisibility(View.VISIBLE);
		hintView.setVisibility(View.GONE);
		messageView.setText(messageRes);
	}
	
	/**
	 * backgroundRes is a drawable applied to the whole placeholder along with the empty-list text.
	 */
	public void showEmptyState(int backgroundRes) {
		showMessage(AppResources.StringIds.emptyList, backgroundRes);
	}
}
