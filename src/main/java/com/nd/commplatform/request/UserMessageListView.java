/*
 * Lists the user's messages page by page, acting as both the list view and its own
 * ListAdapterCallback. The inherited pager calls back here to create item, empty and footer views,
 * bind items, and request pages. loadPage asks ServiceClient for one page of messages. The result
 * goes to resolveNicknames, which replaces each sender's nickname with DeviceUtil's display name,
 * and then to pager.onLoadComplete. Clicking a row sets that message's status flag and opens the
 * profile message page for its sender.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdBaseUserInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdUserMsgInfo;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdMessageListItem;

import java.util.List;

public class UserMessageListView extends PagedListView<NdUserMsgInfo>
	implements ListAdapterCallback<NdUserMsgInfo> {

	public UserMessageListView(Context context) {
		super(context);
	}

	@Override
	public View createItemView(LayoutInflater inflater) {
		NdMessageListItem item = (NdMessageListItem)inflater.inflate(AppResources.Layout.message_list_item, null);
		return item;
	}

	/**
	 * Wraps the row in an ItemViewHolder whose data source maps message fields to the row:
	 * subtitle is the send time, display text is the message content, and avatar visibility is the
	 * inverse of the status flag.
	 */
	@Override
	public BaseHolder createItemHolder(View itemView) {
		NdMessageListItem item = (NdMessageListItem)itemView;
		
		// "item" is the message bound to the holder, kept by ItemDataSource
		ItemDataSource<NdUserMsgInfo> dataSource = new ItemDataSource<NdUserMsgInfo>() {
			@Override
			public String readSubtitle() {
				return item.getSendTime();
			}
			
			@Override
			public boolean isAvatarVisible() {
				// onItemClick sets status to true, so once a message is clicked its avatar is
				// hidden on the next bind.
				return !item.isStatus();
			}
			
			@Override
			public String getCheckSum() {
				return item.getUserInfo().getCheckSum();
			}
			
			public String getContent() {
				return item.getMsgContent().getContent();
			}
			
			@Override
			public String getNickName() {
				return item.getUserInfo().getNickName();
			}
			
			@Override
			public String getUin() {
				return item.getUserInfo().getUin();
			}
			
			@Override
			public void setCheckSum(String checkSum) {
				item.getUserInfo().setCheckSum(checkSum);
			}

			@Override
			public CharSequence getDisplayText() {
				return getContent();
			}
		};
		ItemViewHolder<NdUserMsgInfo> holder
			= new ItemViewHolder<NdUserMsgInfo>(item, dataSource);
		return holder;
	}

	@Override
	public void onItemClick(NdUserMsgInfo item, BaseHolder holder) {
		// The flag is set before navigating so the row reflects it when the list rebinds.
		item.setStatus(true);
		// Hands the sender's user info to UserProfileMessageView, which reads it back when it is
		// first created.
		UserProfileMessageView.startWithUserInfo(item.getUserInfo());
	}

	@Override
	public void resetItem(BaseHolder holder) {
		((ItemViewHolder) holder).clear();
	}

	@Override
	public void bindItem(BaseHolder holder, NdUserMsgInfo item) {
		@SuppressWarnings("unchecked")
		ItemViewHolder<NdUserMsgInfo> viewHolder = (ItemViewHolder<NdUserMsgInfo>)holder;
		viewHolder.bind(item);
	}

	@Override
	public void showEmptyView(View emptyView) {
		NdListBlankView view = (NdListBlankView)emptyView;
		// Both the empty view and its hint reuse the shared blank layout, with a
		// message-list-specific text.
		view.showEmptyState(AppResources.drawable.list_blank);
	}

	@Override
	public void setBlankText(View emptyView, int reason) {
		NdListBlankView view = (NdListBlankView)emptyView;
		view.showHint(AppResources.StringIds.message_list_empty);
	}

	@Override
	public View createEmptyView(LayoutInflater inflater) {
		NdListBlankView emptyView
			= (NdListBlankView)inflater.inflate(AppResources.Layout.list_blank, null);
		return emptyView;
	}

	@Override
	public View createFooterView(LayoutInflater inflater) {
		NdListViewFooter footerView = (NdListViewFooter)inflater.inflate(AppResources.Layout.list_footer, null);
		return footerView;
	}

	@Override
	public void updateFooter(View footerView, int reason, int resultCode,
			boolean passedOnce) {
		NdListViewFooter f = (NdListViewFooter)footerView;
		// The footer progress is shown only when passedOnce is true; reason and resultCode are not
		// used here.
		f.setProgressVisible(passedOnce);
	}

	/**
	 * The pager's page number starts at zero while the request's page index starts at one, so page
	 * 0 is sent as index 1. Page size comes from the shared list state.
	 */
	@Override
	public void loadPage(int page) {
		ServiceClient serviceClient = ServiceClient.getInstance();
		
		NdCallbackListener callbackListener = new NdCallbackListener() {
			public void onResult(int resultCode, NdPageList<NdUserMsgInfo> list) {
				// The listener passes itself along so the pager can match the result to its
				// request.
				pager.onLoadComplete(this, resultCode, resolveNicknames(list));
			}

			@Override
			public void callback(int resultCode, Object result) {
				// The untyped result is cast to a raw NdPageList before being forwarded to the
				// typed onResult.
				onResult(resultCode, (NdPageList) result);
			}
		};
		
		NdPagination pagination = new NdPagination();
		pagination.setPageIndex(page + 1);
		pagination.setPageSize(listState.getPageSize());
		
		// The request is still sent when no parent content is set; only the listener registration
		// is skipped.
		if (null != parentContent) {
			parentContent.addListener(callbackListener);
		}
		serviceClient.loadMessageList(pagination, super.getContext(), callbackListener);
	}
	
	/**
	 * Rewrites nicknames in place and returns the same object; a null page or a null inner list
	 * passes through untouched. Every entry's user info is dereferenced, so each must be non-null.
	 */
	private NdPageList<NdUserMsgInfo> resolveNicknames(NdPageList<NdUserMsgInfo> backPageList) {
		if (null == backPageList) {
			return backPageList;
		}
		
		List<NdUserMsgInfo> backList = backPageList.getList();
		if (null == backList) {
			return backPageList;
		}
		
		int size = backList.size();
		for (int i = 0; i < size; i ++) {
			NdBaseUserInfo bui = backList.get(i).getUserInfo();
			// The display name is computed from the uin and the current nickname, then written
			// back onto the same user info object.
			bui.setNickName(DeviceUtil.getDisplayName(bui.getUin(), bui.getNickName()));
		}
		return backPageList;
	}
}
