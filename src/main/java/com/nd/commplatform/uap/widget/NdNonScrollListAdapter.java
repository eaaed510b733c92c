package com.nd.commplatform.uap.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nd.commplatform.request.BaseHolder;

import java.util.List;

/**
 * Adapter for NdNonScrollListView: rows are inflated from one layout, carry their holder as the view
 * tag, and are bound through the item adapter.
 */
public class NdNonScrollListAdapter extends BaseAdapter {

	/**
	 * Creates the holder of a new row and binds an item to a row's holder.
	 */
	public interface NdNonScrollListItemAdapter {
		Object createHolder(View convertView);

		void bindHolder(Object holder, Object object);
	}

	private LayoutInflater inflater;
	private List<?> items;
	private int layoutId;
	private NdNonScrollListItemAdapter itemAdapter;

	public NdNonScrollListAdapter(Context context, List<?> items, int layoutId,
			NdNonScrollListItemAdapter itemAdapter) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.layoutId = layoutId;
		this.itemAdapter = itemAdapter;
	}

	public int getCount() {
		return null == items ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A holder that is a BaseHolder gets the row's position, so a click can find its item.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Object holder;
		if (null == view) {
			view = inflater.inflate(layoutId, null);
			holder = itemAdapter.createHolder(view);
			view.setTag(holder);
		} else {
			holder = view.getTag();
		}
		if (holder instanceof BaseHolder) {
			((BaseHolder) holder).setPosition(position);
		}
		itemAdapter.bindHolder(holder, getItem(position));
		return view;
	}
}
