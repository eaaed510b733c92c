/*
 * Lists the apps of another user page by page. openFriendAppList stores the uin and nickname under
 * id 3005 and opens category 111. On a reload, loadArguments reads and unregisters them and picks
 * the secondary title. The ListAdapterHelper is then attached to the ListView and refreshed only
 * when a uin exists. loadPage fetches that user's app list through ServiceClient and passes each
 * page to the helper unchanged. Tapping an app opens the game main view for its app id.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdFriendAppInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.internal.request.Res.ColorIds;
import com.nd.commplatform.internal.request.Res.Layout;
import com.nd.commplatform.internal.request.Res.StringIds;
import com.nd.commplatform.widget.NdAppListItem;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;

public class FriendAppListView extends NdFrameInnerContent implements ListAdapterCallback<NdFriendAppInfo> {
	
	public FriendAppListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FriendAppListView(Context context) {
		super(context);
	}
	
	private ListAdapterHelper<NdPageList<NdFriendAppInfo>, NdFriendAppInfo> pageLoader = 
						new ListAdapterHelper<NdPageList<NdFriendAppInfo>, NdFriendAppInfo>();
	
	private PageListDataSource<NdFriendAppInfo> pageConfig = new PageListDataSource<NdFriendAppInfo>();
	
	/**
	 * Public keys used by openFriendAppList to fill the bundle that loadArguments reads back.
	 */
	public static final String UIN_KEY = "Uin";
	public static final String NAME_KEY = "Name";
	
	private String uin;
	private String nickName;

	private ListView listView;

	@Override
	protected void setupView() {
		Context context = getContext();
		refreshPending = true;
		focused = true;
		{
			// A default title; loadArguments overwrites it on every reload.
			secondaryTitle = context.getString(StringIds.kk);
		}
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = true;
		scrollable = false;		
	}
	
	@Override
	protected void updateContent(boolean reload, int state) {
		if (reload) {
			// Has to come first: it supplies the uin and the title before the list is attached.
			loadArguments();
			pageLoader.attach(getContext(), listView, this, pageConfig);			
			// Without a uin the helper stays attached to an empty list and no page is requested.
			if (null == uin) {
				return;
			}
			pageLoader.refresh();
		}
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		listView = (ListView) inflater.inflate(Layout.al, null);
		return listView;
	}

	@Override
	protected void bindView(View contentView) {
		
	}
	
	/**
	 * Unregisters id 3005 whether or not a bundle was present. If none was present, uin and
	 * nickName keep their earlier values.
	 */
	private void loadArguments() {
		ContentParams params = ActivityRouter.getCallback(3005);
		if (params != null) {
			uin = (String) params.getExtra(UIN_KEY);
			nickName = (String) params.getExtra(NAME_KEY);
		}
		ActivityRouter.unregisterCallbackById(3005);
		
		// With a nickname, the kj string is used as a format pattern and filled with it. Otherwise
		// the generic kk title is used, the same as setupView sets.
		if (nickName != null) {
			secondaryTitle = super.getContext().getString(StringIds.kj);
			secondaryTitle = String.format(secondaryTitle, nickName);
		} else {
			secondaryTitle = super.getContext().getString(StringIds.kk);
		}
		
		// Called after the title change, as UserInfoView does when it updates its title.
		notifyFinished();
	}

	public BaseHolder createItemHolder(View itemView) {
		return new AppListItemHolder((NdAppListItem) itemView);
	}

	public void onItemClick(NdFriendAppInfo item, BaseHolder holder) {
		// Assumes getAppInfo() is non-null for every listed item.
		UserProfileLauncher.showGameMainView(item.getAppInfo().getAppId());
	}

	public void resetItem(BaseHolder holder) {
		((AppListItemHolder) holder).reset();
	}

	public void bindItem(BaseHolder holder, NdFriendAppInfo item) {
		((AppListItemHolder) holder).bind(item);
	}

	public void showEmptyView(View contentView) {
		((NdListBlankView) contentView).showEmptyState(ColorIds.m);
	}

	public void setBlankText(View contentView, int errorCode) {
		((NdListBlankView) contentView).showHint(StringIds.fW);
	}

	public View createEmptyView(LayoutInflater inflater) {
		return (NdListBlankView) inflater.inflate(Layout.L, null);
	}

	public View createFooterView(LayoutInflater inflater) {
		return (NdListViewFooter) inflater.inflate(Layout.ak, null);
	}

	/**
	 * Footer progress tracks hasMore alone; errCode and count are not used.
	 */
	public void updateFooter(View footerView, int errCode, int count, boolean hasMore) {
		((NdListViewFooter) footerView).setProgressVisible(hasMore);
	}

	public void loadPage(int pageIndex) {
		ServiceClient service = ServiceClient.getInstance();
		
		NdCallbackListener<NdPageList<NdFriendAppInfo>> listener = 
				new NdCallbackListener<NdPageList<NdFriendAppInfo>>() {
			@Override
			public void callback(int error, NdPageList<NdFriendAppInfo> list) {
				// The page is handed over as received, with no enrichment or conversion, so the
				// helper's item type is NdFriendAppInfo directly.
				pageLoader.onLoadComplete(this, error, list);
			}
		};
		addListener(listener);
		
		NdPagination pagination = new NdPagination();
		// An argument of 0 becomes page index 1; the size comes from pageConfig, which the helper
		// also uses.
		pagination.setPageIndex(pageIndex + 1);
		pagination.setPageSize(pageConfig.getPageSize());
		service.fetchAppList(uin, pagination, getContext(), listener);
	}
	
	public View createItemView(LayoutInflater inflater) {
		return (NdAppListItem) inflater.inflate(Layout.I, null);
	}
	
	/**
	 * Packs the keys that loadArguments reads, then opens category 111.
	 */
	public static void openFriendAppList(String uin, String nickName) {
		ContentParams params = new ContentParams(3005);
		params.putExtra(UIN_KEY, uin);
		params.putExtra(NAME_KEY, nickName);
		ActivityRouter.popCategory(111, params);
	}
}
