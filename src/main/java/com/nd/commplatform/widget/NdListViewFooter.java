/*
 * List footer that shows or hides a progress indicator, for example while more rows load.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nd.commplatform.internal.core.AppResources;

public class NdListViewFooter extends RelativeLayout {

	private ProgressBar		progressBar;
	
	
	public NdListViewFooter(Context context) {
		super(context);
	}
	
	public NdListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NdListViewFooter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}
	
	/**
	 * progressBar is null until inflation finishes, and setProgressVisible relies on this having
	 * run.
	 */
	private void bindViews() {
		progressBar = (ProgressBar) findViewById(AppResources.Id.footerProgress);
	}
	
	public void setProgressVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the bar's space, so the footer height does not change
		// when progress toggles.
		int visibility = visible ? VISIBLE : INVISIBLE;
		progressBar.setVisibility(visibility);
	}
}
