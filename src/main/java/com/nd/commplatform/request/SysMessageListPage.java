/*
 * Paged list of system messages built on PagedListView. loadPage sends the zero-based page as page
 * + 1 to ServiceClient.loadMessages, and convertPage turns each returned NdSysMsgInfo into a
 * MessageModel, taking 1 off the returned page index for the firstUnreadIndex check. Rows show the
 * app icon, loaded through ServiceClient with a cached checksum, along with the text and send
 * time. A click marks the message done and lets SysMessageRouter open it.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdSysMsgInfo;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdMessageListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief 更多消息的消息列表
 */
public class SysMessageListPage extends PagedListView<MessageModel> implements ListAdapterCallback<MessageModel> {

	/**
	 * Position counted over all pages; infos at lower positions get setStatus(false) in
	 * convertPage, and the default 0 touches none.
	 */
	private int firstUnreadIndex = 0;	//更多消息中首条未读消息索引
	/**
	 * 构造器
	 */
	public SysMessageListPage(Context context) {
		super(context);
	}

	/**
	 * 设置首条未读消息
	 */
	public void setFirstUnreadIndex(int index) {
		firstUnreadIndex = index;
	}
	
	@Override
	public View createItemView(LayoutInflater inflater) {
		return (NdMessageListItem)inflater.inflate(ResourceIds.Layout.message_list_item, null);
	}

	@Override
	public BaseHolder createItemHolder(View root) {
		// Adapts MessageModel to the row: text as title, send time as subtitle, app name and app
		// id as nickname and uin, and the second checksum for the icon; the avatar shows only
		// while no status is set.
		ItemDataSource<MessageModel> dataSource = new ItemDataSource<MessageModel>() {

			public String getText() {
				return item.getText();
			}

			@Override
			public String readSubtitle() {
				return item.getSendTime();
			}

			@Override
			public boolean isAvatarVisible() {
				return (item.isStatusSet() == false);
			}

			@Override
			public String getNickName() {
				return item.getAppName2();
			}

			@Override
			public String getUin() {
				return item.getAppId2();
			}

			@Override
			public String getCheckSum() {
				return item.getCheckSum2();
			}

			@Override
			public void setCheckSum(String chksum) {
				item.setCheckSum2(chksum);
			}

			@Override
			public CharSequence getDisplayText() {
				return getText();
			}
			
		};
		return new ItemViewHolder<MessageModel>((NdMessageListItem)root, dataSource) {

			@Override
			protected void showDefaultIcon() {
				itemView.avatarView.setImageResource(ResourceIds.DrawableIds.default_app_icon);
			}

			// The default icon is shown first, so it stays when appId is null or no bitmap comes
			// back. A null checksum becomes "" before the request, and a returned bitmap replaces
			// the icon while its checksum goes to updateCheckSum.
			@Override
			protected void loadIcon(String appId, String checkSum) {
				showDefaultIcon();
				if ( null == appId ) {
					return ;
				}
				if ( null == checkSum ) {
					checkSum = "";
				}
				ServiceClient client = ServiceClient.getInstance();
				iconCallback = new NdCallbackListener<NdIcon>() {

					@Override
					public void callback(int what, NdIcon data) {
						if ( null == data ) {
							return ;
						}
						Bitmap icon = data.getImg();
						if ( null != icon ) {
							dataSource.updateCheckSum(data.getCheckSum());
							itemView.avatarView.setImageBitmap(icon);
						}
					}
					
				};
				client.loadAppIcon(appId, checkSum, 1, itemView.getContext(), iconCallback);
			}

			
		};
	}

	@Override
	public void bindItem(BaseHolder holder, MessageModel model) {
		((ItemViewHolder)holder).bind(model);
	}

	@Override
	public void resetItem(BaseHolder holder) {
		((ItemViewHolder)holder).clear();
	}

	@Override
	public void onItemClick(MessageModel model, BaseHolder holder) {
		// The message is marked done before it is opened.
		model.markDone();
		//打开此条消息
		SysMessageRouter.routeMessage(model);
	}

	@Override
	public void showEmptyView(View iconView) {
		((NdListBlankView)iconView).showEmptyState(ResourceIds.ColorIds.list_blank_color);
	}

	@Override
	public void setBlankText(View iconView, int blankType) {
		((NdListBlankView)iconView).showHint(ResourceIds.StringIds.message_list_empty);
	}

	@Override
	public View createEmptyView(LayoutInflater inflater) {
		return (NdListBlankView)inflater.inflate(ResourceIds.Layout.list_blank_view, null);
	}

	@Override
	public View createFooterView(LayoutInflater inflater) {
		return (NdListViewFooter)inflater.inflate(ResourceIds.Layout.list_view_footer, null);
	}

	/**
	 * The progress indicator shows while more pages can load; the counts are not used.
	 */
	@Override
	public void updateFooter(View footer, int totalCount, int currentCount, boolean canLoad) {
		((NdListViewFooter)footer).setProgressVisible(canLoad);
	}
	
	@Override
	public void  loadPage(final int page) {
		ServiceClient client = ServiceClient.getInstance();
		NdCallbackListener listener = new NdCallbackListener<NdPageList<NdSysMsgInfo>>() {

			@Override
			public void callback(int what, NdPageList<NdSysMsgInfo> data) {
				// A null page from the server passes on as null to the pager.
				pager.onLoadComplete(this, what, convertPage(data));
			}

		};
		NdPagination pagination = new NdPagination();
		pagination.setPageIndex(page+1);
		pagination.setPageSize(listState.getPageSize());
		// The listener is registered with the parent content only when one is set.
		if ( null != parentContent ) {
			parentContent.addListener(listener);
		}
		client.loadMessages(pagination, super.getContext(), listener);
	}

    private NdPageList<MessageModel> convertPage(NdPageList<NdSysMsgInfo> from) {
    	if ( null == from ) {
    		return null;
    	}
    	// Example: page 1 is sent as 2, so pageIndex is 1; with page size 20, item i sits at
    	// position 20 + i, and firstUnreadIndex 25 calls setStatus(false) for items 0 to 4. A
    	// returned index of 0 or less is clamped to 0.
    	int pageIndex = from.getPagination().getPageIndex() - 1;
    	if ( pageIndex < 0 ) {
    		pageIndex = 0;
    	}
    	NdPageList<MessageModel> to = new NdPageList<MessageModel>();
    	to.setPagination(from.getPagination());
    	to.setTotalCount(from.getTotalCount());
    	List<NdSysMsgInfo> infos = from.getList();
    	if ( null != infos ) {
    		List<MessageModel> messages = new ArrayList<MessageModel>();
    		int infoCount = infos.size();
    		for ( int i = 0; i < infoCount; i++ ) {
    			NdSysMsgInfo info = infos.get(i);
    			MessageModel model = new MessageModel(info, getContext());
    			if (pageIndex * listState.getPageSize() + i < firstUnreadIndex) {
    				info.setStatus(false);
    			}
    			messages.add(model);
    		}
    		to.setList(messages);
    	}
		return to;
	}

}
