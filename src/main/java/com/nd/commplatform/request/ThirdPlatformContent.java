/*
 * Lists the friends a user has on a chosen third-party platform, and opens the invite screen for a
 * friend when one is picked. show stores the platform under key 111 and opens the content. On a
 * click update readArguments takes the platform back out, sets the title to include the platform's
 * name, and only then does the helper attach and refresh. loadPage asks ServiceClient for friends
 * of the platform type and hands each page to the helper. The platform field is shared by
 * readArguments, loadPage and the selection listener, so it must be set before the first page
 * loads.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.entry.ThirdPlatformUserInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdInviteFriendListItem;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;

import java.util.ArrayList;
import java.util.List;

public class ThirdPlatformContent extends NdFrameInnerContent implements
		ListAdapterCallback<ThirdPlatformUserInfo> {
	private static final String KEY_THIRD_PLATFORM = "ndThirdPartyPlatform";
	private ListAdapterHelper<NdPageList<ThirdPlatformUserInfo>, ThirdPlatformUserInfo> loader = new ListAdapterHelper<NdPageList<ThirdPlatformUserInfo>, ThirdPlatformUserInfo>();
	private PageListDataSource<ThirdPlatformUserInfo> dataSet = new PageListDataSource<ThirdPlatformUserInfo>();
	private ListView listView;
	private NdThirdPartyPlatform platform;

	public ThirdPlatformContent(Context context) {
		super(context);
	}

	@Override
	protected void updateContent(boolean isClick, int descriptionId) {
		if (isClick) {			
			readArguments();
			loader.attach(super.getContext(), listView, this, dataSet);
			loader.refresh();
		} else {
			// A non-click update keeps the loaded data and only redraws the rows.
			loader.notifyDataChanged();
		}
	}

	@Override
	protected void setupView() {
		// No title is set here; readArguments sets it once the platform's name is known.
		final Context context = super.getContext();
		refreshPending = true;
		focused = true;
		hasTitle = false;
		allowBack = true;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(AppResources.Layout.listContainer, null);
	}

	@Override
	protected void bindView(View v) {
		listView = (ListView) v.findViewById(AppResources.Id.listView);
	}

	@Override
	public View createItemView(LayoutInflater inflater) {
		return (NdInviteFriendListItem) inflater.inflate(
				AppResources.Layout.inviteFriendListItem, null);
	}

	public BaseHolder createItemHolder(View v) {
		final InviteFriendItemPresenter holder = new InviteFriendItemPresenter(
				(NdInviteFriendListItem) v);
		// Picks arrive through the holder's selection listener rather than onItemClick. A null
		// item is ignored, and the picked user is wrapped in a one-element list for
		// addPlatformUser.
		holder.setListener(new InviteFriendItemPresenter.SelectionListener<ThirdPlatformUserInfo>(){

			@Override
			public void onSelected(ThirdPlatformUserInfo item) {
				if (null == item) {
					return;
				}
				final List<ThirdPlatformUserInfo> users = new ArrayList<ThirdPlatformUserInfo>();
				users.add(item);
				addPlatformUser(users, platform);
			}});
		return holder;
	}

	@Override
	public void onItemClick(ThirdPlatformUserInfo item, BaseHolder holder) {
		
	}

	@Override
	public void resetItem(BaseHolder holder) {
		final InviteFriendItemPresenter itemHolder = (InviteFriendItemPresenter) holder;
		itemHolder.reset();
	}

	@Override
	public void bindItem(BaseHolder holder, ThirdPlatformUserInfo item) {
		final InviteFriendItemPresenter itemHolder = (InviteFriendItemPresenter) holder;
		itemHolder.bind(item);
	}

	@Override
	public void showEmptyView(View v) {
		((NdListBlankView) v)
				.showEmptyState(0);
	}

	@Override
	public void setBlankText(View view, int pageStatus) {
		((NdListBlankView) view)
				.showHint(AppResources.StringIds.noThirdPartyFriendHint);
	}

	@Override
	public View createEmptyView(LayoutInflater inflater) {
		return (NdListBlankView) inflater
				.inflate(AppResources.Layout.listBlankView, null);
	}

	@Override
	public View createFooterView(LayoutInflater inflater) {
		return (NdListViewFooter) inflater.inflate(
				AppResources.Layout.listViewFooter, null);
	}

	@Override
	public void updateFooter(View v, int error, int pageCount, boolean hasNext) {
		((NdListViewFooter) v).setProgressVisible(hasNext);
	}

	@Override
	public void loadPage(int index) {
		final ServiceClient client = ServiceClient.getInstance();
		final NdCallbackListener listener = new NdCallbackListener() {
			@Override
			public void callback(int code, Object obj) {
				onPageLoaded(code, (NdPageList<ThirdPlatformUserInfo>) obj);
			}

			void onPageLoaded(int code, NdPageList<ThirdPlatformUserInfo> obj) {
				loader.onLoadComplete(this, code, obj);
			}
		};		
		final NdPagination page = new NdPagination();
		page.setPageIndex(index + 1);
		page.setPageSize(dataSet.getPageSize());
		addListener(listener);

		// The platform type is held as a string and parsed here, so a non-numeric type throws
		// NumberFormatException before any request is sent.
		client.getThirdPartyFriends(page, Integer.parseInt(platform.getType()), super.getContext(), listener);
	}

	/**
	 * Only the first user in the list is passed to the invite screen.
	 */
	private void addPlatformUser(List<ThirdPlatformUserInfo> selets, NdThirdPartyPlatform platform) {
		ThirdPartyInviteContent.openThirdPartyInvite(selets.get(0), platform);
	}
	
	public static void show(NdThirdPartyPlatform platform) {
		final ContentParams params = new ContentParams(111);
		params.putExtra(KEY_THIRD_PLATFORM, platform);
		ActivityRouter.showContent(3010, params);
	}
	
	/**
	 * Builds the same params as show and passes them to clearHistory.
	 */
	public static void hide(NdThirdPartyPlatform platform) {
		final ContentParams params = new ContentParams(111);
		params.putExtra(KEY_THIRD_PLATFORM, platform);
		ActivityRouter.clearHistory(params);
	}
	
	/**
	 * Reads the platform stored by show, formats the title with the platform's name and calls
	 * notifyFinished after the title changes. Without params the platform keeps its earlier value.
	 * The params are removed so they apply once.
	 */
	private void readArguments() {
		final ContentParams params = ActivityRouter.getParams(111);
		if (null != params) {
			platform = (NdThirdPartyPlatform) params.getExtra(KEY_THIRD_PLATFORM);
			secondaryTitle = getContext().getString(
					AppResources.StringIds.thirdPartyFriendTitle, platform.getName());
			notifyFinished();
		}
		ActivityRouter.removeParams(111);	
	}
}
