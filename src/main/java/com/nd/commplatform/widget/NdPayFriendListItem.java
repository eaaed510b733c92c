/*
 * Pay-friend row that implements Checkable by passing its checked state to a radio button, so a
 * list in choice mode can mark the selected friend. The avatar, name and description views are
 * public for an adapter to fill.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nd.commplatform.internal.core.AppResources;

public class NdPayFriendListItem extends LinearLayout implements Checkable {

	private RadioButton	radioButton;
	public ImageView	avatarView;
	public TextView		nameView;
	public TextView		descView;
	
	public NdPayFriendListItem(Context context) {
		super(context);
	}
	
	public NdPayFriendListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		radioButton = (RadioButton) findViewById(AppResources.Id.payFriendRadio);
		// Starts unchecked, so a new row shows no selection until the list sets one.
		radioButton.setChecked(false);
		avatarView = (ImageView) findViewById(AppResources.Id.payFriendAvatar);
		nameView = (TextView) findViewById(AppResources.Id.payFriendName);
		descView = (TextView) findViewById(AppResources.Id.payFriendDescription);
		// Shows the description on one line, with line breaks replaced by spaces.
		descView.setTransformationMethod(SingleLineTransformationMethod.getInstance());
	}

	/**
	 * The checked state lives only in the radio button, so there is no separate field to keep in
	 * sync.
	 */
	@Override
	public boolean isChecked() {
		return radioButton.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		radioButton.setChecked(checked);
	}

	@Override
	public void toggle() {
		radioButton.toggle();
	}
}
