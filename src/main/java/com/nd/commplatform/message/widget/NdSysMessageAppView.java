/*
 * Custom layout for one app entry in a system message list. Once its XML children are inflated, it
 * looks up the icon, name and badge views by resource id and exposes them as public fields for
 * callers to fill in.
 */
package com.nd.commplatform.message.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.core.request.AppResources;

public class NdSysMessageAppView extends RelativeLayout {
	public ImageView	appIcon;
	public TextView		appName;
	
	public ImageView	appBadge;
	
	public NdSysMessageAppView(Context context) {
		super(context);
	}

	public NdSysMessageAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdSysMessageAppView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The three fields stay null until inflation finishes, so a view built only through a
	 * constructor has none of them.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}
	
	private void initViews() {
		appIcon = (ImageView)findViewById(AppResources.Id.sysMessageAppIcon);
		appName = (TextView)findViewById(AppResources.Id.sysMessageAppName);
		
		appBadge = (ImageView)findViewById(AppResources.Id.sysMessageAppBadge);
	}

}
