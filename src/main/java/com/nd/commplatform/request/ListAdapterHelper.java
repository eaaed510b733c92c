/*
 * Connects a ListView to a PagedDataSource and registers itself as the source's DataObserver.
 * Pages are requested through the ListAdapterCallback, and finished loads come in through
 * onLoadComplete, which stores them in the source. onItemLoaded and onDataChanged then refresh
 * rows or install the adapter. PageAdapter.getView builds rows on demand: it requests any page
 * that has no slot yet and binds items from valid pages. A footer fetches the next page when it is
 * clicked or the list scrolls to its end, and it is removed once the visible count equals a known
 * total. Call attach first, then refresh or reset to load page 0.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nd.commplatform.NdCallbackListener;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterHelper<K, V> implements View.OnClickListener,
		PagedDataSource.DataObserver {
	private static final String TAG = "NdListAdapter<K, V>";
	private ListView listView;
	private Context context;
	private ItemSelectionCallback<V> choiceListener;
	/**
	 * When true, the ListView runs in single-choice mode with item focus disabled, and getView
	 * reports bound rows as selectable to the choice listener.
	 */
	private boolean multiChoice = false;

	/**
	 * When true, getView makes this helper the click listener of each bound row. Choice mode turns
	 * it off so taps reach the ListView's own checking instead.
	 */
	private boolean itemsCanFocus = true;

	private PagedDataSource<K, V> pageSource;
	private ArrayAdapter<V> adapter;
	private ListAdapterCallback<V> viewProvider;
	private HeaderProvider headerProvider;

	private View loadingView;
	private View headerView;
	private View footerView;
	/**
	 * Records whether the footer is currently attached, because updateFooter removes it when no
	 * pages remain and ensureFooter adds it back.
	 */
	private boolean footerAdded = false;
	/**
	 * Set after the footer requests a page and cleared in onLoadComplete. While set, further
	 * footer clicks, including those the scroll listener triggers, are ignored.
	 */
	private boolean loadingMore = false;

	/**
	 * Wraps every item view so the ListView's choice mode can check a row; setChecked passes the
	 * state to each direct child that is Checkable.
	 */
	final class CheckableRow extends RelativeLayout implements Checkable {
		private boolean checked = false;

		public boolean isChecked() {
			return checked;
		}

		public CheckableRow(Context context) {
			super(context);
		}

		public void setChecked(boolean checked) {
			this.checked = checked;

			int n = this.getChildCount();
			for (int i = 0; i < n; i++) {
				View child = this.getChildAt(i);
				if (child instanceof Checkable) {
					((Checkable) child).setChecked(this.checked);
				}
			}
		}

		public void toggle() {
			this.setChecked(!this.checked);
		}
	}

	/**
	 * Must run before the other methods, which use context, listView and viewProvider. The header
	 * is only built here if setHeaderProvider was called earlier; otherwise onLoadComplete tries
	 * again.
	 */
	public void attach(Context context, ListView listView,
			ListAdapterCallback<V> viewProvider, PagedDataSource<K, V> pageSource) {
		this.context = context;
		this.listView = listView;
		this.viewProvider = viewProvider;
		this.pageSource = pageSource;
		this.pageSource.setListener(this);
		ensureHeader();
	}

	public void setHeaderProvider(HeaderProvider headerProvider) {
		this.headerProvider = headerProvider;
	}

	public void reset() {
		refresh();
		hideEmptyView();
		updateFooter();
		notifyDataChanged();
	}

	/**
	 * Installs a new scroll listener on each refresh, replacing any listener set before.
	 */
	private void setupScrollListener() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (0 == totalItemCount) {
					return;
				}

				// Fires when the last row is visible, for example firstVisibleItem 5 plus
				// visibleItemCount 10 reaching a totalItemCount of 15. The footer must be
				// attached, and the click goes through the footer's own loadingMore guard.
				if (firstVisibleItem + visibleItemCount >= totalItemCount
						&& null != footerView && footerAdded) {
					if (hasMorePages()) {
						footerView.performClick();
					}
				}
			}
		});
	}

	/**
	 * Builds the empty view only once. loadingView is wrapped in a full-size RelativeLayout added
	 * to the list's parent, which must be a ViewGroup, and the ListView shows that wrapper while
	 * its adapter reports empty.
	 */
	public final void ensureEmptyView() {
		if (null != loadingView) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingView = viewProvider.createEmptyView(inflater);
		if (null != loadingView) {
			// While the total is still -1, this asks the provider to show its loading state in the
			// new view.
			hideEmptyView();
			RelativeLayout emptyView = new RelativeLayout(listView.getContext());
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			emptyView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			loadingView.setLayoutParams(lp);
			emptyView.addView(loadingView);
			((ViewGroup) listView.getParent()).addView(emptyView);
			listView.setEmptyView(emptyView);
		}
	}

	private void ensureHeader() {
		if (null == headerProvider || null != headerView) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = headerProvider.createHeaderView(inflater);

		// The header is added only while the list has no adapter, so it can be placed before the
		// adapter is installed.
		if (null == listView.getAdapter() && null != headerView) {
			listView.addHeaderView(headerView, null, false);
		}
	}

	/**
	 * The first call creates, attaches and wires the footer. Later calls only attach it again
	 * after updateFooter has removed it.
	 */
	private void ensureFooter() {
		if (null == footerView) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = viewProvider.createFooterView(inflater);

			listView.addFooterView(footerView);

			footerView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (loadingMore) {
						return;
					}
					// The next page index equals the number of loaded pages, so with pages 0 and 1
					// loaded it requests page 2. A negative count requests nothing.
					final int nextPage = pageSource.getLoadedPageCount();
					if (nextPage >= 0) {
						viewProvider.loadPage(nextPage);
						setLoadingMore(true);
					}
				}
			});
			footerAdded = true;
		}

		if (!footerAdded) {
			listView.addFooterView(footerView);
			footerAdded = true;
		}
	}

	/**
	 * Shows the provider's blank text when the source reports a total of 0, or when a load failed
	 * while the total is still -1.
	 */
	private void updateEmptyView(int ndError) {
		if (null == viewProvider || null == loadingView) {
			return;
		}
		int totalCount = pageSource.getTotalCount();
		if (0 == totalCount) {
			viewProvider.setBlankText(loadingView, ndError);
		} else if (ndError != 0 && -1 == totalCount) {
			viewProvider.setBlankText(loadingView, ndError);
		}
	}

	private void hideEmptyView() {
		if (null == viewProvider || null == loadingView) {
			return;
		}

		if (-1 == pageSource.getTotalCount()) {
			viewProvider.showEmptyView(loadingView);
		}
	}

	private void setLoadingMore(boolean loading) {
		loadingMore = loading;
		updateFooter();
	}

	public void updateHeader(int ndError, Object errorMessage) {
		if (null != headerView) {
			headerProvider.bindHeader(headerView, ndError, errorMessage);
		}
	}

	/**
	 * Removes the footer once hasMorePages is false. Otherwise it passes the provider the visible
	 * and total counts, for example 20 of 50, together with the loading flag.
	 */
	private void updateFooter() {
		boolean hasMore = hasMorePages();

		if (footerAdded && !hasMore) {
			listView.removeFooterView(footerView);
			footerAdded = false;
		}

		if (footerAdded && hasMore) {
			final int loaded = pageSource.getVisibleCount();
			final int total = pageSource.getTotalCount();
			viewProvider.updateFooter(footerView, loaded, total, loadingMore);
		}
	}

	/**
	 * Resets every slot before requesting page 0, so no earlier page is reused. The empty view is
	 * ensured before the request is made.
	 */
	public final void refresh() {
		setupScrollListener();
		invalidatePages();

		ensureEmptyView();
		viewProvider.loadPage(0);
	}

	private void invalidatePages() {
		pageSource.resetSlots(true);
	}

	/**
	 * Shows an error toast for a nonzero ndError and then stores the page. setLoadingMore(false)
	 * runs last, so updateFooter sees the new counts; a page that brings the visible count up to a
	 * known total removes the footer.
	 */
	public final void onLoadComplete(NdCallbackListener<?> callback,
			int ndError, K pageContent) {
		if (ndError != 0 && null != context) {
			ToastHelper.showErrorToast(callback, context, ndError);
		}

		ensureHeader();
		ensureFooter();
		if (null != pageSource) {
			pageSource.addItem(ndError, pageContent);
		}
		updateEmptyView(ndError);
		setLoadingMore(false);
	}

	public final void updateHeaderItem(int ndError, Object errorMessage) {
		if (null != headerView && null != headerProvider) {
			headerProvider.bindHeader(headerView, ndError, errorMessage);
		}
	}

	/**
	 * Always clears the current choices. It returns early when the mode is unchanged and either
	 * choice mode is off or no new listener is given, so a repeat call in choice mode with a
	 * listener replaces the listener.
	 */
	public final void setChoiceMode(boolean multiChoice,
			ItemSelectionCallback<V> listener) {
		listView.clearChoices();

		if (this.multiChoice == multiChoice
				&& (!multiChoice || listener == null)) {
			return;
		}

		this.multiChoice = multiChoice;
		this.choiceListener = listener;

		if (!this.multiChoice) {
			itemsCanFocus = true;
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		} else {
			itemsCanFocus = false;
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		notifyDataChanged();
	}

	public final boolean submitSelection() {
		if (!multiChoice || null == choiceListener) {
			return false;
		}

		// These keys are ListView positions that include header rows, so with one header a checked
		// key of 3 maps to item position 2.
		SparseBooleanArray selection = listView.getCheckedItemPositions();
		if (null == selection) {
			return false;
		}

		int length = selection.size();
		List<ItemSelectionCallback.SelectedItem<V>> selections = new ArrayList<ItemSelectionCallback.SelectedItem<V>>();
		for (int i = 0; i < length; i++) {
			if (selection.valueAt(i)) {
				int position = selection.keyAt(i) - listView.getHeaderViewsCount();
				// Positions whose item is null are skipped, and the method returns true only if at
				// least one item was passed to the listener.
				V item = pageSource.getItem(position);
				if (null != item) {
					ItemSelectionCallback.SelectedItem<V> selected = new ItemSelectionCallback.SelectedItem<V>();
					selected.position = position;
					selected.data = item;
					selections.add(selected);
				}
			}
		}
		if (selections.size() > 0) {
			ItemSelectionCallback.SelectedItem<V>[] arrays = new ItemSelectionCallback.SelectedItem[selections
					.size()];
			choiceListener.setItems(selections.toArray(arrays));
			return true;
		} else {
			return false;
		}
	}

	class PageAdapter extends ArrayAdapter<V> {
		public PageAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {
			if (null == pageSource) {
				return 0;
			}
			// The row count comes from the source's visible count, with negative values such as -1
			// clamped to 0.
			int count = pageSource.getVisibleCount();
			return (count > 0) ? count : 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			BaseHolder holder;
			CheckableRow checkableRow;

			// A new row wraps the item view in a CheckableRow and stores the holder as the view's
			// tag. A recycled convertView is assumed to be such a row, with the item view as its
			// first child.
			if (null == convertView) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = viewProvider.createItemView(inflater);
				view.setFocusable(false);
				holder = viewProvider.createItemHolder(view);
				holder.setSelectable(false);
				view.setTag(holder);

				checkableRow = new CheckableRow(listView.getContext());
				checkableRow.setFocusable(false);
				checkableRow.addView(view, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			} else {
				checkableRow = (CheckableRow) convertView;
				view = checkableRow.getChildAt(0);
				holder = (BaseHolder) view.getTag();
			}

			// Position, selectable flag, visibility and click listener are reset on every call,
			// because a recycled row may still hold the state of another item.
			holder.setPosition(position);
			holder.setSelectable(false);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(null);
			view.setClickable(false);

			// A negative page index skips all binding, so the row stays visible and unbound.
			int pageIndex = pageSource.getPageOf(position);
			boolean makeNotCheckable = true;

			if (pageIndex >= 0) {
				PagedDataSource.PageSlot<K> slot = pageSource.getSlot(pageIndex);
				// A page with no slot is marked pending before it is requested, so other rows of
				// the same page only reset and do not request it again.
				if (null == slot) {
					pageSource.markPending(pageIndex);
					viewProvider.loadPage(pageIndex);
					viewProvider.resetItem(holder);
				} else if (PagedDataSource.PageItemState.PENDING == slot.state) {
					// A pending page is already requested, so the row only resets until the data
					// arrives.
					viewProvider.resetItem(holder);
				} else if (PagedDataSource.PageItemState.INVALID_PENDING == slot.state) {
					// An invalid page is requested again and its slot set back to pending.
					viewProvider.loadPage(pageIndex);
					viewProvider.resetItem(holder);
					slot.state = PagedDataSource.PageItemState.PENDING;
				} else if (PagedDataSource.PageItemState.VALID == slot.state) {

					// A VALID page is read at the position's offset. A null item, for example past
					// the end of a short last page, hides the row.
					int pageOffset = pageSource.getOffsetInPage(position);
					V item = pageSource.loadItem(slot.value, pageOffset);
					if (null == item) {
						view.setVisibility(View.GONE);
						viewProvider.resetItem(holder);
						Log.d(TAG, "getView-sever no full page "
								+ String.valueOf(position));
					} else {
						makeNotCheckable = false;
						holder.setSelectable(true);
						viewProvider.bindItem(holder, item);

						if (itemsCanFocus) {
							view.setOnClickListener(ListAdapterHelper.this);
						}
					}
				}
			}

			// The item view, not the wrapping row, is passed to the listener, and it is marked
			// selected only in choice mode and only when an item was bound.
			if (null != choiceListener && view instanceof Checkable) {
				choiceListener.setItemSelected(view, multiChoice
						&& !makeNotCheckable);
			}

			return checkableRow;
		}

	}

	private ArrayAdapter<V> getAdapter() {
		if (null != adapter) {
			return adapter;
		}

		// With a header present, isEmpty always returns false, so the ListView keeps the list and
		// its header visible instead of switching to the empty view.
		if (null != headerView) {
			adapter = new PageAdapter(context, 0, 0) {
				public boolean isEmpty() {
					return false;
				}
			};
		} else {
			adapter = new PageAdapter(context, 0, 0);
		}
		return adapter;
	}

	public void onClick(View v) {

		BaseHolder holder = (BaseHolder) v.getTag();
		// Only rows that getView bound to an item are selectable, so placeholder and hidden rows
		// ignore taps.
		if (null == holder || !holder.isSelectable()) {
			return;
		}

		int position = holder.getPosition();

		V obj = (V) pageSource.getItem(position);
		if (obj == null) {
			return;
		}

		viewProvider.onItemClick(obj, holder);
	}

	/**
	 * 
	 * 加载指定页面
	 * 
	 * @param pageIndex
	 *            页面索引号，从 0 开始
	 */
	public void onItemLoaded(int pageIndex) {
		// Does nothing until attach has set the source and list.
		if (null == pageSource || null == listView) {
			return;
		}

		pageSource.refreshPage(pageIndex, listView);
	}

	public void onDataChanged(int visibleCount, boolean totalCountChanged) {
		if (null == listView) {
			return;
		}

		// The first data change installs the adapter, which comes after onLoadComplete has had the
		// chance to add the header. Later changes only notify the adapter.
		if (null == adapter) {
			adapter = getAdapter();
			listView.setAdapter(adapter);
		} else {
			notifyDataChanged();
		}
	}

	public final boolean hasAdapter() {
		return null != adapter;
	}

	public final void notifyDataChanged() {
		if (null == listView) {
			return;
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	protected final boolean hasMorePages() {
		if (null == pageSource) {
			return false;
		}

		final int loaded = pageSource.getVisibleCount();
		final int total = pageSource.getTotalCount();

		// A total of -1 always counts as having more pages. For example, total 20 with 20 visible
		// returns false, while total 20 with 10 visible returns true.
		return !(total != -1 && loaded == total);
	}

}
