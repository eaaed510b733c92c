package com.nd.commplatform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view whose text, colour and size are set as its content.
 */
public class NdTextView extends TextView {

	public NdTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContent(CharSequence content) {
		setText(content);
	}

	public void setContentColor(int color) {
		setTextColor(color);
	}

	/**
	 * The size is in scaled pixels (sp).
	 */
	public void setContentSize(int size) {
		setTextSize(size);
	}
}
