/*
 * A list adapter whose row count is set by the caller instead of coming from stored items. getView
 * inflates the one layout for each new row, keeps the holder from createHolder in the row's tag
 * and passes it to bindHolder with the position.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public abstract class HolderListAdapter<T> extends
		ArrayAdapter {
	
	private Context context;
	private int layoutId;
	private int count;
	private T holder;

	public HolderListAdapter(Context context, int layoutId) {
		super(context, layoutId);
		this.context = context;
		this.layoutId = layoutId;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row is assumed to come from this adapter, since its tag is cast straight to the
		// holder type.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (T) convertView.getTag();
		}
		bindHolder(holder, position);
		return convertView;
	}
	
	public abstract T createHolder(View view);
	public abstract void bindHolder(T holder, int position);
	/**
	 * Starts at 0; callers call setCount and then notifyDataSetChanged so the list asks for that
	 * many rows.
	 */
	public int getCount() {
		return this.count;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
