package com.nd.commplatform.friend;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List view that keeps the header of the first visible section pinned at its top. The next
 * section's first row pushes the pinned header up and fades it.
 */
public class FriendHeaderListView extends ListView {

	/**
	 * Adapter side of the pinned header: the header state of a position and the binding of the
	 * header view.
	 */
	public interface HeaderAdapter {
		/**
		 * 0: no pinned header, 1: header shown, 2: last row of a section, the header is pushed up.
		 */
		int getViewTypeForPosition(int position);

		/**
		 * alpha runs from 0 (transparent) to 255 (opaque).
		 */
		void updateHeaderView(View headerView, int position, int alpha);
	}

	private static final int HEADER_GONE = 0;
	private static final int HEADER_VISIBLE = 1;
	private static final int HEADER_PUSHED_UP = 2;
	/**
	 * Top of the alpha range passed to updateHeaderView; 255 is fully opaque.
	 */
	private static final int MAX_ALPHA = 255;

	private HeaderAdapter headerAdapter;
	private View headerView;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;

	public FriendHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		headerView = view;
		// The pinned header covers the top edge, so the fading edge is turned off.
		if (headerView != null) {
			setFadingEdgeLength(0);
		}
		// Requests a new layout so that onMeasure and onLayout size and place the new header.
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter that does not implement HeaderAdapter turns the pinned header off, and
		// updateHeader then returns at once.
		headerAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			// The header is not a child of the list, so it is measured here by hand, after the
			// list itself.
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			// Rebinds after every layout, since the first visible position may have changed.
			updateHeader(getFirstVisiblePosition());
		}
	}

	/**
	 * Places and binds the pinned header for the first visible position.
	 */
	public void updateHeader(int position) {
		if (headerView == null || headerAdapter == null) {
			return;
		}
		// Any type other than 0, 1 or 2 leaves headerVisible as it was.
		switch (headerAdapter.getViewTypeForPosition(position)) {
		case HEADER_GONE:
			headerVisible = false;
			break;
		case HEADER_VISIBLE:
			headerAdapter.updateHeaderView(headerView, position, MAX_ALPHA);
			// Lays the header out again only when it has moved, as after being pushed up.
			if (headerView.getTop() != 0) {
				headerView.layout(0, 0, headerWidth, headerHeight);
			}
			headerVisible = true;
			break;
		case HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			// With no child (an empty list or before the first layout), the header is hidden.
			if (firstView == null) {
				headerVisible = false;
				break;
			}
			int bottom = firstView.getBottom();
			int height = headerView.getHeight();
			int y = 0;
			int alpha = MAX_ALPHA;
			// The push starts once the first row's bottom rises above the header's height.
			// Example: height 40 and bottom 30 give y = -10 and alpha = 255 * 30 / 40 = 191,
			// truncated by integer division.
			if (bottom < height) {
				y = bottom - height;
				alpha = MAX_ALPHA * (height + y) / height;
			}
			headerAdapter.updateHeaderView(headerView, position, alpha);
			if (headerView.getTop() != y) {
				headerView.layout(0, y, headerWidth, headerHeight + y);
			}
			headerVisible = true;
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			// Drawn after the rows, so the header sits on top of them.
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
