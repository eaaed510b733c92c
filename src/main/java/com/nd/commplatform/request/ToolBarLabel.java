/*
 * Shows one two-line, ellipsized toolbar label and keeps an integer tag with its text, so callers
 * can tell which message is showing. Its reported width comes from the style given at
 * construction: 336 dp for STYLE_WIDE and 240 dp for any other value.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToolBarLabel extends LinearLayout {
	public static final int STYLE_NORMAL = 1;
	public static final int STYLE_WIDE = 2;

	private static final int WIDE_WIDTH = 336;
	private static final int NORMAL_WIDTH = 240;

	private static final int TEXT_SIZE = 12;

	private TextView label;
	private LinearLayout.LayoutParams labelParams;

	private int style;
	private int width;
	private int tag;

	public ToolBarLabel(Context context, int style) {
		super(context);

		this.style = style;

		init();
	}

	private void init() {
		// The null checks mean a second init reuses the same label and params instead of creating
		// new ones.
		if (label == null) {
			label = new TextView(getContext());
			label.setTextColor(getResources().getColor(AppResources.ColorIds.toolbarText));
			label.setGravity(Gravity.CENTER);
			label.setPadding(ScreenUtils.dpToPx(getContext(), 5), 0,
					ScreenUtils.dpToPx(getContext(), 5), 0);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
			label.setLines(2);
			label.setEllipsize(TextUtils.TruncateAt.END);
		}

		// The width is computed only here; setStyle stores the new style without changing
		// getLabelWidth.
		if (style == STYLE_WIDE) {
			width = ScreenUtils.dpToPx(getContext(), WIDE_WIDTH);
		} else {
			width = ScreenUtils.dpToPx(getContext(), NORMAL_WIDTH);
		}

		if (labelParams == null) {
			labelParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		}

		label.setLayoutParams(labelParams);

		addView(label);
	}
	
	public void setText(String text, int tag) {
		label.setText(text);
		// The tag travels with the text so getLabelTag identifies the message currently shown.
		this.tag = tag;
	}

	public void setTextRes(int resid, int tag) {
		label.setText(resid);
		this.tag = tag;
	}

	@Override
	public void startAnimation(Animation animation) {
		// The animation runs on the inner label, not on this container.
		label.startAnimation(animation);
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public int getLabelWidth() {
		return width;
	}

	public int getLabelTag() {
		return tag;
	}
}
