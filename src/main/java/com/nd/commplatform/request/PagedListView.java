/*
 * Wraps a single ListView, inflated from a layout and filling this RelativeLayout, and pairs it
 * with a ListAdapterHelper pager and a PageListDataSource that holds list state. Subclasses supply
 * the adapter callback. setDataSource attaches the pager to the list, callback and state, then
 * refreshes it. refresh and loadMore forward to the pager.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class PagedListView<T> extends RelativeLayout {
	/**
	 * Optional and null by default; subclasses register their request listeners on it only when it
	 * is set.
	 */
	protected NdFrameInnerContent parentContent = null;
	
	protected ListAdapterHelper<NdPageList<T>, T> pager
		= new ListAdapterHelper<NdPageList<T>, T>();
	protected PageListDataSource<T> listState
		= new PageListDataSource<T>();
	
	private ListView listView;
	
	public PagedListView(Context context) {
		super(context);
		initListView();
	}
	
	public void setParentContent(NdFrameInnerContent parentContent) {
		this.parentContent = parentContent;
	}
	
	private void initListView() {
		LayoutInflater inflater = (LayoutInflater)super.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		listView = (ListView)inflater.inflate(AppResources.Layout.paged_list, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		addView(listView, lp);
	}
	
	public final void setDataSource(ListAdapterCallback<T> callback) {
		pager.attach(getContext(), listView, callback, listState);
		// Attaching must come before refresh so the pager has its list, callback and state.
		pager.refresh();
	}
	
	public final void refresh() {
		if (null != pager) {
			pager.notifyDataChanged();
		}
	}
	
	public final void loadMore() {
		if (null != pager) {
			// loadMore forwards to pager.reset, the same call the profile page makes after a
			// successful send.
			pager.reset();
		}
	}
}
