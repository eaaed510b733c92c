/*
 * Shows a paged list of one user's achievements in one app, and opens an achievement's detail when
 * a row is tapped. On a click update the view reads the arguments that launch stored, attaches
 * ListAdapterHelper with this class as its callback and dataSet as storage, and asks it to
 * refresh. The helper then calls back into loadPage, the item-view factories and bindItem, and
 * into the empty-view and footer hooks. loadPage sends a request through ServiceClient, and its
 * listener returns the page to loader.onLoadComplete. The uin and appId fields are set by
 * readArguments and then read by loadPage and onItemClick.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppAchieveInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdUserListItem;

public class AppAchieveContent extends NdFrameInnerContent implements
		ListAdapterCallback<NdAppAchieveInfo> {
	/**
	 * Drives paging and row binding; dataSet holds the loaded pages and decides the page size.
	 */
	private ListAdapterHelper<NdPageList<NdAppAchieveInfo>, NdAppAchieveInfo> loader = new ListAdapterHelper<NdPageList<NdAppAchieveInfo>, NdAppAchieveInfo>();
	private PageListDataSource<NdAppAchieveInfo> dataSet = new PageListDataSource<NdAppAchieveInfo>();
	private ListView listView;
	private String uin;
	/**
	 * Starts as the client's current app; readArguments may replace it with the app passed to
	 * launch.
	 */
	private int appId = ServiceClient.getInstance().getAppId();

	public AppAchieveContent(Context context) {
		super(context);
	}

	public AppAchieveContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void updateContent(boolean isClick, int descriptionId) {
		// Arguments are read only on a click update because readArguments removes them, so later
		// updates keep the uin and appId already read.
		if (isClick) {
			readArguments();
			// The helper is bound to the list, this callback and dataSet before refresh, which
			// starts loading from the first page.
			loader.attach(super.getContext(), listView, this, dataSet);
			loader.refresh();
		}
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		// The inflated root is cast straight to ListView, so the layout's root must be a ListView;
		// this is why bindView has nothing to look up.
		listView = (ListView) inflater.inflate(
				AppResources.Layout.appAchieveList, null, false);
		return listView;
	}

	@Override
	protected void bindView(View v) {

	}

	public BaseHolder createItemHolder(View v) {
		// The adapter lets the user-list row show an achievement: the achievement name fills the
		// nick name, the achievement id fills the uin, and the description is the display text.
		// Check-sum reads and writes go to the achievement itself.
		return new AppAchieveItemHolder((NdUserListItem)v, new DataItem<NdAppAchieveInfo>(){

			@Override
			public String getCheckSum() {
				return item.getCheckSum();
			}

			public String getDescription() {
				return item.getDescription();
			}

			@Override
			public CharSequence getDisplayText() {
				return getDescription();
			}

			@Override
			public String getNickName() {
				return item.getAchievementName();
			}

			@Override
			public String getUin() {
				return item.getAchievementId();
			}

			@Override
			public void setCheckSum(String checkSum) {
				item.setCheckSum(checkSum);				
			}});
	}

	public void onItemClick(NdAppAchieveInfo item, BaseHolder holder) {
		// Passes the uin from the arguments so the detail belongs to the same user as the list.
		AchievementDetailContent.open(item, uin);
	}

	public void resetItem(BaseHolder holder) {
		// The cast holds because createItemHolder always builds an AppAchieveItemHolder.
		final AppAchieveItemHolder itemHolder = (AppAchieveItemHolder) holder;
		itemHolder.updateBackground();
		itemHolder.clear();
		
	}

	public void bindItem(BaseHolder holder, NdAppAchieveInfo item) {
		final AppAchieveItemHolder itemHolder = (AppAchieveItemHolder) holder;
		itemHolder.updateBackground();
		itemHolder.bindData(item, false);
	}

	public void showEmptyView(View v) {
		((NdListBlankView) v)
				.showEmptyState(AppResources.drawable.blankAchievement);
	}

	/**
	 * pageCount is ignored; the same no-achievement hint is shown in every case.
	 */
	public void setBlankText(View view, int pageCount) {
		((NdListBlankView) view).showHint(AppResources.StringIds.noAchievementHint);
	}

	public View createEmptyView(LayoutInflater inflater) {
		return (NdListBlankView) inflater.inflate(AppResources.Layout.listBlankView, null);
	}

	public View createFooterView(LayoutInflater inflater) {
		return (NdListViewFooter) inflater.inflate(
				AppResources.Layout.listViewFooter, null);
	}

	/**
	 * The footer spinner is visible only while more pages remain.
	 */
	public void updateFooter(View v, int error, int pageCount, boolean hasNext) {
		((NdListViewFooter) v).setProgressVisible(hasNext);
	}

	public void loadPage(int index) {
		final ServiceClient client = ServiceClient.getInstance();
		final NdCallbackListener listener = new NdCallbackListener() {
			@Override
			public void callback(int code, Object obj) {
				onPageLoaded(code, (NdPageList<NdAppAchieveInfo>) obj);
			}

			void onPageLoaded(int code, NdPageList<NdAppAchieveInfo> obj) {
				loader.onLoadComplete(this, code, obj);
			}
		};
		addListener(listener);

		final NdPagination page = new NdPagination();
		// The helper counts pages from 0 and the request counts from 1, so index 0 asks for page
		// 1.
		page.setPageIndex(index + 1);
		// Uses the data source's page size so each returned page fits what dataSet expects.
		page.setPageSize(dataSet.getPageSize());

		// uin stays null if no arguments were ever read; the result comes back through listener.
		client.getAchievementList(page, appId, uin, super.getContext(), listener);
	}

	@Override
	public View createItemView(LayoutInflater inflater) {
		return (NdUserListItem) inflater.inflate(
				AppResources.Layout.userListItem, null);
	}

	@Override
	protected void setupView() {
		final Context context = super.getContext();
		refreshPending = true;
		focused = true;
		secondaryTitle = context
				.getString(AppResources.StringIds.achievementTitle);
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = true;
		scrollable = false;
	}

	/**
	 * Reads the extras that launch stored under key 3007. A missing app falls back to the client's
	 * app id. If there are no params, uin and appId keep their earlier values. The params are
	 * removed afterwards, so each launch applies to one open only.
	 */
	private void readArguments() {
		ContentParams contentParams = ActivityRouter
				.getParams(3007);
		if (contentParams != null) {
			uin = (String) contentParams.getExtra(UIN_KEY);
			final Integer app = (Integer) contentParams.getExtra(APP_KEY);
			if (null != app) {
				appId = app.intValue();
			} else {
				appId = ServiceClient.getInstance().getAppId();
			}
		}
		ActivityRouter.removeParams(3007);
	}

	private static final String UIN_KEY = "Uin";
	private static final String APP_KEY = "App";
	/**
	 * Stores uin and app under the keys readArguments reads, then shows the content in the current
	 * screen.
	 */
	public static void launch(String uin, int app) {
		final ContentParams contentParams = new ContentParams(
				3007);
		contentParams.putExtra(UIN_KEY, uin);
		contentParams.putExtra(APP_KEY, app);
		ActivityRouter.showContent(106, contentParams);
	}
	/**
	 * Same arguments as the other overload, but starts the content from the given context.
	 */
	public static void launch(Context context, String uin, int app) {
		final ContentParams contentParams = new ContentParams(
				3007);
		contentParams.putExtra(UIN_KEY, uin);
		contentParams.putExtra(APP_KEY, app);
		ActivityRouter.startContent(context, -1, 106, contentParams);
	}

}
