/*
 * Shows a paged list of one user's friends. openWithArgs puts the uin and name in parameters under
 * id 3004 and opens category 112. On the first update readArguments takes them from ActivityRouter
 * and sets the title, and the ListAdapterHelper is attached to the list with this class as
 * callback and the PageListDataSource as adapter. The helper then calls loadPage for each page,
 * which is fetched from ServiceClient, gets its nicknames rewritten for display and is handed back
 * to the helper. Tapping a friend passes the uin to FriendChatOpener.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdFriendUserInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdUserListItem;

import java.util.List;

public class FriendPickerContent extends NdFrameInnerContent implements ListAdapterCallback<NdFriendUserInfo> {
	private ListAdapterHelper<NdPageList<NdFriendUserInfo>, NdFriendUserInfo> pageLoader = new ListAdapterHelper<NdPageList<NdFriendUserInfo>, NdFriendUserInfo>();
	private PageListDataSource<NdFriendUserInfo> adapter = new PageListDataSource<NdFriendUserInfo>();
	private String uin, name2;
	private ListView listView;
	public static final String UIN_KEY = "Uin", NAME_KEY = "Name";

	public FriendPickerContent(Context context) {
		super(context);
	}

	public FriendPickerContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void updateContent(boolean firstTime, int status) {
		if (firstTime) {
			readArguments();
			pageLoader.attach(super.getContext(), listView, this, adapter);
			// Without a uin the helper is attached but no page is requested, so the list stays
			// empty.
			if (null == uin)
				return;
			pageLoader.refresh();
		}
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		listView = (ListView)inflater.inflate(R.layout.friendPickerList, null, false);
		return listView;
	}
	
	@Override
	protected void bindView(View view) {
	}
	
	@Override
	public BaseHolder createItemHolder(View rootView) {
		// The DataItem exposes the wrapped friend's base user info to the shared list item; the
		// checksum setter writes back into that same object.
		UserListItemHolder<NdFriendUserInfo> itemHolder = new UserListItemHolder<NdFriendUserInfo>((NdUserListItem)rootView, new DataItem<NdFriendUserInfo>() {
			@Override
			public String getCheckSum() {
				return item.getBaseUserInfo().getCheckSum();
			}

			public String getEmotion() {
				return item.getEmotion();
			}

			@Override
			public String getNickName() {
				return DeviceUtil.getFriendNickName(FriendPickerContent.this.getContext(), item);
			}

			@Override
			public String getUin() {
				return item.getBaseUserInfo().getUin();
			}

			@Override
			public void setCheckSum(String checkSum) {
				item.getBaseUserInfo().setCheckSum(checkSum);
			}
			
			@Override
			public CharSequence getDisplayText() {
				// The item's display text is the friend's emotion field.
				return getEmotion();
			}
		});
		
		return itemHolder;
	}

	@Override
	public void onItemClick(NdFriendUserInfo item, final BaseHolder holder) {
		FriendChatOpener.openChatWith(item.getBaseUserInfo().getUin());
	}

	@Override
	public void resetItem(BaseHolder holder) {
		UserListItemHolder<NdFriendUserInfo> itemHolder = (UserListItemHolder<NdFriendUserInfo>) holder;
		itemHolder.updateBackground();
		itemHolder.clear();
	}

	@Override
	public void bindItem(BaseHolder holder, NdFriendUserInfo item) {
		UserListItemHolder<NdFriendUserInfo> itemHolder = (UserListItemHolder<NdFriendUserInfo>) holder;
		itemHolder.updateBackground();
		itemHolder.bind(item);
	}

	@Override
	public void showEmptyView(View view) {
		((NdListBlankView)view).showEmptyState(R.drawable.emptyIcon);
	}

	/**
	 * The same hint is shown for every load state.
	 */
	@Override
	public void setBlankText(View view, int loadState) {
		((NdListBlankView)view).showHint(R.string.noFriendsHint);
	}

	@Override
	public View createEmptyView(LayoutInflater inflater) {
		NdListBlankView emptyView= (NdListBlankView)inflater.inflate(R.layout.emptyView, null);
		return emptyView;
	}

	@Override
	public View createFooterView(LayoutInflater inflater) {
		NdListViewFooter footer= (NdListViewFooter)inflater.inflate(R.layout.pickerFooter, null);
		return footer;
	}

	/**
	 * The footer's progress indicator is shown only for a manually triggered load, whatever the
	 * load state.
	 */
	@Override
	public void updateFooter(View view, int loadState, int prevState, boolean manualTrigger) {
		((NdListViewFooter)view).setProgressVisible(manualTrigger);
	}

	@Override
	public void loadPage(int pageNumber) {
		ServiceClient client = ServiceClient.getInstance();
		NdCallbackListener l = new NdCallbackListener() {
			public void onPageResult(int code, NdPageList<NdFriendUserInfo> payload){
				pageLoader.onLoadComplete(this, code, resolveNickNames(payload));
			}
			@Override
			public void callback(int code, Object payload) {
				onPageResult(code, (NdPageList<NdFriendUserInfo>)payload);
			}
		};
		addListener(l);
		NdPagination pagination = new NdPagination();
		// The helper counts pages from 0 while the request counts from 1, so page 0 is sent as
		// index 1.
		pagination.setPageIndex(pageNumber+1);
		pagination.setPageSize(adapter.getPageSize());
		client.fetchFriendPage(uin, pagination , super.getContext(), l);
	}
	
	/**
	 * Rewrites nicknames in place on the payload's own objects and returns the same payload; a
	 * null payload or list passes through untouched.
	 */
	private NdPageList<NdFriendUserInfo> resolveNickNames(NdPageList<NdFriendUserInfo> payload) {
		if (null == payload)
			return payload;
		List<NdFriendUserInfo> list = payload.getList();
		if (null == list)
			return payload;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			NdFriendUserInfo user = list.get(i);
			user.getBaseUserInfo().setNickName(DeviceUtil.getDisplayName(user.getBaseUserInfo().getUin(), user.getBaseUserInfo().getNickName()));
		}
		return payload;
	}

	@Override
	public View createItemView(LayoutInflater inflater) {
		return (NdUserListItem)inflater.inflate(R.layout.userItem, null);
	}

	private void readArguments() {
		ContentParams params = ActivityRouter.getCallback(3004);

		if (null != params) {
			uin = (String) params.getExtra(UIN_KEY);
			name2 = (String) params.getExtra(NAME_KEY);
		}
		// Unregistered right after reading, whether or not parameters were found.
		ActivityRouter.unregisterCallbackById(3004);

		if (null != name2) {
			// The name is substituted into the format resource as its single argument; with no
			// name the default title is used.
			secondaryTitle = super.getContext().getString(R.string.friendNameFormat);
			secondaryTitle = String.format(secondaryTitle, name2);
		} else {
			secondaryTitle = super.getContext().getString(R.string.defaultPickTitle);
		}

		notifyFinished();
	}

	@Override
	protected void setupView() {
		Context context = super.getContext();

		// readArguments overwrites this default title on the first update.
		refreshPending = true;
		focused = true;
		secondaryTitle = context.getString(R.string.defaultPickTitle);
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = true;
		scrollable = false;
	}

	public static void openWithArgs(String uin, String name) {
		// Id 3004 must match the id readArguments reads and unregisters.
		ContentParams params = new ContentParams(3004);
		params.putExtra(UIN_KEY, uin);
		params.putExtra(NAME_KEY, name);

		ActivityRouter.popCategory(112, params);
	}
}
