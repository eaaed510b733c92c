/*
 * Shows the list of leaderboards for an app, and opens a leaderboard for the chosen user when a
 * row is tapped. Each setupView first uploads locally cached ranks if a user is logged in, and
 * clears the cache file once the server accepts them. A click update reads arguments, attaches
 * ListAdapterHelper with dataSet, which is sized to 100 rows a page, and refreshes. loadPage asks
 * ServiceClient for the app's leaderboard list and passes the result to the helper through a
 * listener. The uin and appId fields come from readArguments and are used by onItemClick and
 * loadPage.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdRankInfo;
import com.nd.commplatform.widget.NdCategoryPlusImageItem;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;

import java.util.List;

public class RankContent extends NdFrameInnerContent implements
		ListAdapterCallback<NdRankInfo> {
	private ListAdapterHelper<NdPageList<NdRankInfo>, NdRankInfo> loader = new ListAdapterHelper<NdPageList<NdRankInfo>, NdRankInfo>();
	/**
	 * Passed to the data source, so each page holds up to 100 entries.
	 */
	private static final int PAGE_SIZE = 100;
	private PageListDataSource<NdRankInfo> dataSet = new PageListDataSource<NdRankInfo>(
			PAGE_SIZE);
	private ListView listView;
	private String uin;

	public RankContent(Context context) {
		super(context);
	}

	public RankContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Defaults to the client's current app until readArguments sets it.
	 */
	private int appId = ServiceClient.getInstance().getAppId();
	@Override
	protected void updateContent(boolean isClick, int descriptionId) {
		if (isClick) {
			readArguments();
			loader.attach(super.getContext(), listView, this, dataSet);
			loader.refresh();
		}
	}

	@Override
	protected void setupView() {
		// The cached ranks are uploaded only for a logged-in user, and this check runs on every
		// setupView.
		if (ServiceClient.getInstance().isLoggedIn()) {
			syncLocalRanks();
		}
		final Context context = super.getContext();
		refreshPending = true;
		focused = true;
		secondaryTitle = context.getString(AppResources.StringIds.leaderboardTitle);
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = true;
		scrollable = false;
		
	}
	

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(AppResources.Layout.listContainer, null);
	}
	
	@Override
	protected void bindView(View v) {
		// Looks the list up through this view's findViewById rather than through v.
		listView = (ListView) findViewById(AppResources.Id.listView);
	}

	@Override
	public View createItemView(LayoutInflater inflater) {
		return (NdCategoryPlusImageItem) inflater.inflate(
				AppResources.Layout.categoryPlusImageItem, null);
	}

	public BaseHolder createItemHolder(View v) {
		return new LeaderBoardCategoryHolder(
				(NdCategoryPlusImageItem) v);
	}

	public void onItemClick(NdRankInfo item, BaseHolder holder) {
		// Opens the chosen leaderboard for the uin read from the arguments, which is the logged-in
		// user when none was passed.
		LeaderboardSwitcherView.openLeaderboard(item.getLeaderBoardId(), uin);
	}

	public void resetItem(BaseHolder holder) {
		final LeaderBoardCategoryHolder itemHolder = (LeaderBoardCategoryHolder) holder;
		itemHolder.reset();
	}

	public void bindItem(BaseHolder holder, NdRankInfo item) {
		final LeaderBoardCategoryHolder itemHolder = (LeaderBoardCategoryHolder) holder;
		itemHolder.bind(item);
	}

	public void showEmptyView(View v) {
		((NdListBlankView) v)
				.showEmptyState(0);
	}

	public void setBlankText(View view, int pageCount) {
		((NdListBlankView) view).showHint(AppResources.StringIds.noLeaderboardHint);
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
				onPageLoaded(code, (NdPageList<NdRankInfo>) obj);
			}

			void onPageLoaded(int code, NdPageList<NdRankInfo> obj) {
				loader.onLoadComplete(this, code, obj);
			}
		};
		addListener(listener);

		final NdPagination page = new NdPagination();
		// The helper counts pages from 0 and the server counts from 1, so index 0 becomes page 1.
		page.setPageIndex(index + 1);
		page.setPageSize(dataSet.getPageSize());

		// The request carries appId, context and listener; the listener passes the result to
		// loader.onLoadComplete.
		client.getLeaderboardList(appId, super.getContext(),
				listener);
	}

	/**
	 * Reads the ranks cached on the device and uploads them. Only on code 0 is the cache cleared
	 * and the emptied cache written back to its file, so the same ranks are not sent again. On any
	 * other code the cache stays and is uploaded on a later setupView.
	 */
	private void syncLocalRanks() {
		final LeaderboardCache cache = new LeaderboardCache(getContext());
		final List<NdRankInfo> ranks = cache.toRankInfoList();
		final NdCallbackListener listener = new NdCallbackListener() {
			@Override
			public void callback(int code, Object obj) {
				if (code == 0) {
					cache.clear();
					cache.saveToFile(getContext());
				}
			}
		};
		addListener(listener);
		ServiceClient.getInstance().uploadRanks(ranks, getContext(), listener);
	}

	/**
	 * Reads extras stored under key 3008. uin falls back to the logged-in user's uin, and appId
	 * falls back to the client's app id whenever the params or the app extra are missing. The
	 * params are removed so they apply to one open only.
	 */
	private void readArguments() {
		ContentParams contentParams = ActivityRouter
				.getParams(3008);
		if (contentParams != null) {
			uin = (String) contentParams.getExtra(UIN_KEY);
		}
		// without arguments or uin, fall back to the logged-in user
		if (contentParams == null || uin == null) {
			uin = ServiceClient.getInstance().getLoginUin();
		}
		if (null != contentParams) {
			final Integer app = (Integer) contentParams.getExtra(APP_KEY);
			if (null != app) {
				appId = app.intValue();
			} else {
				appId = ServiceClient.getInstance().getAppId();
			}
		} else {
			appId = ServiceClient.getInstance().getAppId();
		}
		ActivityRouter.removeParams(3008);
	}

	private static final String UIN_KEY = "Uin";
	private static final String APP_KEY = "App";
	/**
	 * Stores uin and app under the keys readArguments reads, then shows the content.
	 */
	public static void launch(String uin, int app) {
		final ContentParams contentParams = new ContentParams(
				3008);
		contentParams.putExtra(UIN_KEY, uin);
		contentParams.putExtra(APP_KEY, app);
		ActivityRouter.showContent(108, contentParams);
	}
	
	/**
	 * Same arguments, started from the given context.
	 */
	public static void launch(Context context, String uin, int app) {
		final ContentParams contentParams = new ContentParams(
				3008);
		contentParams.putExtra(UIN_KEY, uin);
		contentParams.putExtra(APP_KEY, app);
		ActivityRouter.startContent(context,
						-1,
				108, contentParams);
	}
}
