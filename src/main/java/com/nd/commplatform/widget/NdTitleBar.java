/*
 * Builds a title bar in code. It has a background, a left and a right button pinned to the edges
 * with a margin, and a single-line title centred in a nested layout between them. Every
 * constructor runs the same init. Both button setters share configureButton, and setTitle only
 * sets the title text.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.request.ResourceIds;

public class NdTitleBar extends RelativeLayout {

	public Button leftButton;
	public Button rightButton;
	public TextView titleText;
	/**
	 * Passed to setMargins, so it is in raw pixels, not density-scaled.
	 */
	private final static int MARGIN = 10;

	public NdTitleBar(Context context) {
		super(context);
		init();
	}

	public NdTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NdTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Both buttons get their ids before the title container refers to them with RIGHT_OF and
		// LEFT_OF rules.
		this.setBackgroundResource(ResourceIds.DrawableIds.title_bar_background);
		initLeftButton();
		initRightButton();
		initTitleText();
	}

	private void initLeftButton() {
		leftButton = new Button(super.getContext());
		leftButton.setId(ResourceIds.Id.left_button);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.setMargins(MARGIN, 0, 0, 0);
		addView(leftButton, layoutParams);
		leftButton.setTextSize(16);
		leftButton.setTextColor(Color.WHITE);
		leftButton.setBackgroundResource(ResourceIds.DrawableIds.left_button_background);
		leftButton.setGravity(Gravity.CENTER);
	}

	private void initRightButton() {
		rightButton = new Button(super.getContext());
		rightButton.setId(ResourceIds.Id.right_button);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.setMargins(0, 0, MARGIN, 0);
		addView(rightButton, layoutParams);
		rightButton.setTextColor(Color.WHITE);
		rightButton.setTextSize(16);
		rightButton.setBackgroundResource(ResourceIds.DrawableIds.right_button_background);
	}

	private void initTitleText() {
		Context context = super.getContext();
		// The container spans only the gap between the two buttons. The title centres in that gap
		// and is cut off with an ellipsis instead of running under a button.
		RelativeLayout layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, ResourceIds.Id.left_button);
		layoutParams.addRule(RelativeLayout.LEFT_OF, ResourceIds.Id.right_button);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(layout, layoutParams);

		titleText = new TextView(context);
		titleText.setId(ResourceIds.Id.title_text);
		titleText.setSingleLine();
		// Together with setSingleLine, this shows line breaks as spaces so the title stays on one
		// line.
		titleText.setTransformationMethod(SingleLineTransformationMethod
				.getInstance());
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setTextAppearance(context, ResourceIds.StyleIds.title_text_appearance);
		titleText.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams titleTextLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(titleText, titleTextLayoutParams);
	}

	public void setLeftButton(boolean visible, String text,
			View.OnClickListener listener) {
		configureButton(leftButton, visible, text, listener);
	}

	public void setRightButton(boolean visible, String text,
			View.OnClickListener listener) {
		configureButton(rightButton, visible, text, listener);
	}

	/**
	 * A hidden button becomes INVISIBLE, not GONE, so it keeps its space and the title stays
	 * placed in the same gap. Its text is still set, for example to null by setLeftButton(false,
	 * null, null). The listener is only replaced when the button is shown.
	 */
	private static void configureButton(Button button, boolean visible,
			String text, View.OnClickListener listener) {
		if (!visible) {
			button.setText(text);
			button.setVisibility(INVISIBLE);
		} else {
			button.setVisibility(VISIBLE);
			button.setText(text);
			button.setOnClickListener(listener);
		}
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

}
