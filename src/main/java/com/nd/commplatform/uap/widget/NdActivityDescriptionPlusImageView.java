/*
 * Adds an image to the link-aware description block. The parent's onFinishInflate runs first to
 * look up the text views, then the image child is looked up by id and exposed as a public field.
 */
package com.nd.commplatform.uap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nd.commplatform.core.request.AppResources;

public class NdActivityDescriptionPlusImageView extends NdActivityDescriptionExtView {
	public ImageView imageView;
	public NdActivityDescriptionPlusImageView(Context context) {
		super(context);
	}

	public NdActivityDescriptionPlusImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NdActivityDescriptionPlusImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initImageView();
	}
	
	private void initImageView() {
		imageView = (ImageView)findViewById(AppResources.Id.activityDescriptionImage);
	}
}
