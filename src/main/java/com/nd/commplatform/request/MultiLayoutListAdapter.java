/*
 * A list adapter that draws each position with one of two layouts, chosen by getViewType: 0 for
 * the main layout and 1 for the alternate. The row count comes from setCount. Holders are stored
 * in each row's tag under that layout's own id, so a recycled row from the other layout is
 * recognised by a missing holder and replaced by a freshly inflated one.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public abstract class MultiLayoutListAdapter<T> extends
		ArrayAdapter {

	private Context context;
	private int layoutId;
	private int altLayoutId;
	private int count;

	public MultiLayoutListAdapter(Context context, int layout, int altLayout) {
		super(context, layout);
		this.context = context;
		this.layoutId = layout;
		this.altLayoutId = altLayout;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only types 0 and 1 get a holder; for any other type, bindHolder receives null.
		int type = getViewType(position);
		T holder = null;
		if (type == 0 && convertView == null) {
			convertView = inflater.inflate(layoutId, null);
			holder = createHolder(convertView);
			convertView.setTag(layoutId, holder);
		} else if (type == 1 && convertView == null) {
			convertView = inflater.inflate(altLayoutId, null);
			holder = createHolder(convertView);
			convertView.setTag(altLayoutId, holder);
		} else if (type == 0) {
			holder = (T) convertView.getTag(layoutId);
			if (holder == null) {
				convertView = inflater.inflate(layoutId, null);
				holder = createHolder(convertView);
				convertView.setTag(layoutId, holder);
			}
		} else if (type == 1) {
			holder = (T) convertView.getTag(altLayoutId);
			if (holder == null) {
				convertView = inflater.inflate(altLayoutId, null);
				holder = createHolder(convertView);
				convertView.setTag(altLayoutId, holder);
			}
		}
		bindHolder(holder, position);
		return convertView;
	}
	
	/**
	 * Builds a fresh row for the type and returns only its holder; position and convertView are
	 * not read.
	 */
	private T createHolderForType(int type, int position, View convertView) {
		T holder = null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (type == 0) {
			View view = inflater.inflate(layoutId, null);
			holder = createHolder(view);
			view.setTag(layoutId, holder);
		} else if (type == 1) {
			View view = inflater.inflate(altLayoutId, null);
			holder = createHolder(view);
			view.setTag(altLayoutId, holder);
		}
		return holder;
	}
	
	public abstract int getViewType(int position);
	public abstract T createHolder(View view);
	
	private T buildHolder(View view) {
		return createHolder(view);
	}
	
	public abstract void bindHolder(T holder, int position);
	@Override
	public int getCount() {
		return this.count;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
