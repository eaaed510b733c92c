package com.nd.commplatform.uap.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical list that lays out every row of its adapter, for use inside a scrolling page. Rows are
 * rebuilt when the adapter's data changes; the click listener is set on each row.
 */
public class NdNonScrollListView extends LinearLayout {

	private NdNonScrollListAdapter adapter;
	private View.OnClickListener rowClickListener;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			layoutRows();
		}

		@Override
		public void onInvalidated() {
			layoutRows();
		}
	};

	public NdNonScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setListAdapter(NdNonScrollListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		layoutRows();
	}

	/**
	 * The listener gets the clicked row, whose tag is the row's holder.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		rowClickListener = listener;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnClickListener(listener);
		}
	}

	/**
	 * Existing rows are handed back to the adapter for reuse; surplus rows are removed.
	 */
	private void layoutRows() {
		int count = null == adapter ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = i < getChildCount() ? getChildAt(i) : null;
			View row = adapter.getView(i, old, this);
			row.setOnClickListener(rowClickListener);
			if (row != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(row, i, new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
			}
		}
		while (getChildCount() > count) {
			removeViewAt(getChildCount() - 1);
		}
	}
}
