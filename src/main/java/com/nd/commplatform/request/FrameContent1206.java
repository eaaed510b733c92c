/*
 * Lets the user pick a friend from ServiceClient.getFriendList and hands the chosen friend's uin
 * to the callback registered as 5002. On a forced refresh, ListAdapterHelper is attached to the
 * list view with friendCache as the data source and this frame as its adapter and selection
 * callback. loadPage wraps the whole friend list as one page and passes it to onLoadComplete.
 * setItems takes the first selected item, puts its uin into the callback's extras and pops to
 * category 1207.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdPayFriendListItem;

import java.util.List;

/**
 * 选择好友列表界面
 */
public class FrameContent1206 extends NdFrameInnerContent implements ListAdapterCallback<FriendSection>, ItemSelectionCallback<FriendSection> {

	@SuppressWarnings("unused")
	private static final String TAG = "NDPaySelectFriendView";
	private ListView listView;
	private ListAdapterHelper<NdPageList<FriendSection>, FriendSection> friendLoader;
	private PageListDataSource<FriendSection> friendCache;

	public FrameContent1206(Context context) {
		super(context);
		friendLoader = new ListAdapterHelper<NdPageList<FriendSection>, FriendSection>();
		friendCache = new PageListDataSource<FriendSection>(100000);
	}

	@Override
	protected void setupView() {
		// name and clickListener give the frame's title button its label and its handler,
		// LoadMoreClickListener.
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(
				Res.StringIds.select_friend_title);
		hasTitle = true;
		name = getContext().getString(Res.StringIds.select_button);
		clickListener = new LoadMoreClickListener();
		allowBack = false;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater flator) {
		View view = flator.inflate(Res.Layout.select_friend_view, null,
				false);
		listView = (ListView) view.findViewById(Res.Id.friend_list);

		return view;
	}

	@Override
	protected void bindView(View view) {
	}

	@Override
	protected void updateContent(boolean forceRefresh, int pageIndex) {

		if (forceRefresh) {
			// Attaching and choice mode are set up again on every forced refresh, with this frame
			// receiving selections.
			friendLoader.attach(super.getContext(), listView, this,friendCache);
			friendLoader.setChoiceMode(true, this);
			friendLoader.refresh();
		}
	}

	public View createItemView(LayoutInflater flator) {
		return (NdPayFriendListItem) flator.inflate(Res.Layout.friend_list_item, null);
	}

	public BaseHolder createItemHolder(View view) {
		return new FriendItemController((NdPayFriendListItem)view, new FriendItemModel());
	}

	public void onItemClick(FriendSection data,
			BaseHolder h) {
	}

	public void resetItem(BaseHolder customHolder) {
		((FriendItemController)customHolder).clear();
	}

	public void bindItem(BaseHolder customHolder,
			FriendSection data) {
		((FriendItemController) customHolder).bind(data);
	}

	public void showEmptyView(View view) {
		((NdListBlankView) view).showEmptyState(0);
	}

	/**
	 * Besides showing the no_friends hint, this turns hasTitle off and calls notifyFinished so the
	 * frame picks up the change.
	 */
	public void setBlankText(View view, int position) {
		((NdListBlankView) view).showHint(Res.StringIds.no_friends);
		hasTitle = false;
		notifyFinished();
	}

	public View createEmptyView(LayoutInflater flator) {
		return (NdListBlankView) flator.inflate(Res.Layout.list_blank_view, null);
	}

	public View createFooterView(LayoutInflater flator) {
		return (NdListViewFooter) flator.inflate(Res.Layout.list_footer, null);
	}

	public void updateFooter(View view, int position, int state, boolean hasMore) {
		((NdListViewFooter) view).setProgressVisible(hasMore);
	}

	/**
	 * Ignores type and reads the whole list at once, as page 1 whose size and total both equal the
	 * list size. For example, 7 friends give page size 7 and total 7, and an empty list gives 0.
	 * The page is passed to onLoadComplete with a null first argument and code 0.
	 */
	public void loadPage(int type) {
		List<FriendSection> friendList = ServiceClient.getInstance()
				.getFriendList();
		NdPageList<FriendSection> pageList = new NdPageList<FriendSection>();
		NdPagination pg = new NdPagination();
		pg.setPageIndex(1);
		pg.setPageSize(friendList.size());
		pageList.setPagination(pg);
		pageList.setTotalCount(friendList.size());
		pageList.setList(friendList);
		friendLoader.onLoadComplete(null, 0, pageList);
	}

	/**
	 * When no callback is registered for 5002, nothing happens and the screen stays open.
	 */
	private void addFriendByUin(String uin) {
		ContentParams cp = ActivityRouter.getCallback(5002);
		if (cp == null) {
			return;
		}
		cp.putExtra("uin", uin);
		ActivityRouter.popCategory(1207, null);
	}

	public void setItemSelected(View view, boolean selected) {
	}

	/**
	 * Only the first selected item is used; a null or empty array is ignored.
	 */
	public void setItems(SelectedItem<FriendSection>[] items) {
		if(items == null || items.length < 1) {
			return; 
		}
		items[0].data.getUin();
		addFriendByUin(items[0].data.getUin());
	}

	class LoadMoreClickListener implements View.OnClickListener {
		private LoadMoreClickListener() {
		}

		@Override
		public void onClick(View view) {
			// Asks the helper to submit the current selection; its boolean result changes nothing
			// here.
			if (!friendLoader.submitSelection()) {
			}
		}
	}
}
