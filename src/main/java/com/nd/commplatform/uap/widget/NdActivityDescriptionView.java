/*
 * Plain title-and-content layout that looks up two TextViews once inflated and exposes them as
 * public fields. It reads the same two resource ids that NdActivityDescriptionExtView reads,
 * treating them here as plain title and content text.
 */
package com.nd.commplatform.uap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.core.request.AppResources;

public class NdActivityDescriptionView extends RelativeLayout {
	public TextView titleView;
	public TextView contentView;
	
	public NdActivityDescriptionView(Context context) {
		super(context);
	}

	public NdActivityDescriptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdActivityDescriptionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}
	
	private void initViews() {
		titleView = (TextView)findViewById(AppResources.Id.activityDescription);
		contentView = (TextView)findViewById(AppResources.Id.activityDescriptionExtra);
	}
}
