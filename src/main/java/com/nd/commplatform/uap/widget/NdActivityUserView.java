/*
 * User summary row with avatar, name, level and badge children. Each child is looked up by id once
 * inflation finishes and exposed as a public field for callers to fill.
 */
package com.nd.commplatform.uap.widget;

import android.content.Context;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.core.request.AppResources;

public class NdActivityUserView extends RelativeLayout {
	public ImageView avatarView;
	
	public TextView nameView;
	public TextView levelView;
	public ImageView badgeView;
	
	public NdActivityUserView(Context context) {
		super(context);
	}

	public NdActivityUserView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdActivityUserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}
	
	private void initViews() {
		avatarView = (ImageView)findViewById(AppResources.Id.activityUserAvatar);
		nameView = (TextView)findViewById(AppResources.Id.activityUserName);
		levelView = (TextView)findViewById(AppResources.Id.activityUserLevel);
		// The level text is shown with newlines replaced by spaces. This line throws if the layout
		// lacks the level child, because levelView would be null.
		levelView.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		badgeView = (ImageView)findViewById(AppResources.Id.activityUserBadge);
	}
}
