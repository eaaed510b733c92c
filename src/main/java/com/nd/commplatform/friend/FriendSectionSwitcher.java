package com.nd.commplatform.friend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical strip of section labels beside a list; touching or sliding over a label selects its
 * section.
 */
public class FriendSectionSwitcher extends View {

	public interface OnSectionSelectedListener {
		void onSectionSelected(int section);
	}

	/**
	 * Never null: setSections turns null into an empty array, so onDraw and onTouchEvent can read
	 * its length directly.
	 */
	private String[] sections = new String[0];
	private OnSectionSelectedListener listener;
	/**
	 * -1 means no label is held. It is reset on up, cancel and new sections, so the next touch
	 * reports its section even when it is the same one as before.
	 */
	private int selected = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FriendSectionSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		// 12 sp turned into pixels through scaledDensity, so the labels follow the user's font
		// size setting.
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnSectionSelectedListener(OnSectionSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * A null array shows no labels.
	 */
	public void setSections(String[] sections) {
		this.sections = null == sections ? new String[0] : sections;
		selected = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = sections.length;
		if (count == 0) {
			return;
		}
		// The height is split evenly among the labels, e.g. 260 px and 26 labels give 10 px per
		// slot.
		float slot = (float) getHeight() / count;
		float x = getWidth() / 2f;
		for (int i = 0; i < count; i++) {
			// Each label is centred vertically in its slot.
			float y = slot * i + slot / 2f - (paint.ascent() + paint.descent()) / 2f;
			canvas.drawText(sections[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = sections.length;
		// With no labels the touch is not taken and goes on to other views.
		if (count == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// For example, height 260, 26 sections and y 95 give 95 * 26 / 260 = 9.5, truncated to
			// 9. A finger dragged above or below the view is clamped to the first or last label.
			int index = (int) (event.getY() * count / getHeight());
			if (index < 0) {
				index = 0;
			} else if (index >= count) {
				index = count - 1;
			}
			// Sliding within one label selects it only once.
			if (index != selected) {
				selected = index;
				if (listener != null) {
					listener.onSectionSelected(index);
				}
			}
			// Taking ACTION_DOWN is what keeps the later move and up events of the gesture coming
			// here.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			selected = -1;
			return true;
		}
		return super.onTouchEvent(event);
	}
}
