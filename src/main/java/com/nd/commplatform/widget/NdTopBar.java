/*
 * Builds a top bar in code, with a logo on the left and a menu icon on the right. Tapping anywhere
 * in the right-hand area calls ActivityRouter.resumeHost.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nd.commplatform.request.ActivityRouter;
import com.nd.commplatform.request.ResourceIds;

public class NdTopBar extends RelativeLayout {
	private ImageView logoImage;
	private ImageView menuIcon;

	public NdTopBar(Context context) {
		super(context);
		init();
	}

	public NdTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NdTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A color resource id is applied as the background through setBackgroundResource.
		this.setBackgroundResource(ResourceIds.ColorIds.top_bar_background);
		logoImage = new ImageView(super.getContext());
		logoImage.setImageResource(ResourceIds.DrawableIds.top_bar_logo);
		logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(logoImage, layoutParams);

		// The fixed width of 80 is in pixels. The listener sits on this container rather than on
		// the icon, so the whole 80-pixel strip acts as the touch target.
		RelativeLayout layout = new RelativeLayout(super.getContext());
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				80, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(layout, layoutParams2);
		menuIcon = new ImageView(super.getContext());
		RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(menuIcon, layoutParams3);
		menuIcon.setImageResource(ResourceIds.DrawableIds.top_bar_menu_icon);
		menuIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityRouter.resumeHost();
			}
		});
	}
}
