/*
 * Shows a paged list of dynamic entries that are not bound to one chosen user, opened through
 * showDynamicPage with no parameters. Each reload attaches the ListAdapterHelper to the inflated
 * ListView and refreshes it at once, since nothing has to be read first. loadPage requests a page
 * through ServiceClient. Its listener enriches each entry with the locally known friend data for
 * that entry's uin, converts the page with DynamicInfoConverter and passes it to the helper. The
 * other callback methods supply the item holders, click handling, and the empty and footer views.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.DynamicInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.internal.request.Res.ColorIds;
import com.nd.commplatform.internal.request.Res.Layout;
import com.nd.commplatform.internal.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdUserFangleExtItem;

import java.util.List;

public class DynamicInfoListView extends NdFrameInnerContent 
											implements ListAdapterCallback<BaseAddresser> {

	@Override
	protected void setupView() {
		Context context = getContext();
		refreshPending = true;
		focused = true;
		{
			secondaryTitle = context.getString(StringIds.bH);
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
			pageLoader.attach(getContext(), listView, this, pageConfig);
			// Refresh is unconditional here, unlike the per-user view, because the request needs
			// no uin.
			pageLoader.refresh();
		}
	}
	
	protected ListAdapterHelper<NdPageList<BaseAddresser>, BaseAddresser> pageLoader = 
					new ListAdapterHelper<NdPageList<BaseAddresser>, BaseAddresser>();
		
	private PageListDataSource<BaseAddresser> pageConfig = new PageListDataSource<BaseAddresser>();
	
	private ListView listView;
	
	/**
	 * An overridable hook for the network call; unlike the per-user variant it takes no uin.
	 */
	protected void requestPage(NdPagination pagination,
			Context context, NdCallbackListener<NdPageList<DynamicInfo>> listener) {
		ServiceClient.getInstance().fetchDynamicPage(pagination, context, listener);
	}
	
	public DynamicInfoListView(Context context) {
		super(context);
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		// The root of this layout is the ListView, so it is both the returned content and the list
		// the helper drives.
		listView = (ListView) inflater.inflate(Layout.am, null, false);
		return listView;
	}

	@Override
	protected void bindView(View contentView) {
		
	}

	public BaseHolder createItemHolder(View itemView) {
		return new UserFangleExtHolder<BaseAddresser>((NdUserFangleExtItem) itemView,
				DynamicInfoConverter.createAdapter());
	}

	public void onItemClick(BaseAddresser item, BaseHolder holder) {
		DynamicInfoConverter.dispatchMessage(item);
	}

	public void resetItem(BaseHolder holder) {
		((UserFangleExtHolder<?>) holder).reset();
	}

	public void bindItem(BaseHolder holder, BaseAddresser item) {
		((UserFangleExtHolder<BaseAddresser>) holder).bind(item);
	}

	public void showEmptyView(View contentView) {
		((NdListBlankView) contentView).showEmptyState(ColorIds.m);
	}

	public void setBlankText(View contentView, int errorCode) {
		((NdListBlankView) contentView).showHint(StringIds.fJ);
	}

	public View createEmptyView(LayoutInflater inflater) {
		return (NdListBlankView) inflater.inflate(Layout.L, null);
	}

	public View createFooterView(LayoutInflater inflater) {
		return (NdListViewFooter) inflater.inflate(Layout.ak, null);
	}

	/**
	 * The footer progress indicator follows hasMore alone; the error code and count are not used.
	 */
	public void updateFooter(View footerView, int errCode, int count, boolean hasMore) {
		((NdListViewFooter) footerView).setProgressVisible(hasMore);
	}

	/**
	 * Page numbering is shifted by one: an argument of 0 requests page index 1, sized by
	 * pageConfig.
	 */
	public void loadPage(int pageIndex) {
		NdCallbackListener<NdPageList<DynamicInfo>> listener = 
				new NdCallbackListener<NdPageList<DynamicInfo>>() {
			@Override
			public void callback(int error, NdPageList<DynamicInfo> list) {
				// Friend data is applied to the raw entries before translatePageList builds the
				// display items from them.
				applyFriendInfo(list);
				
				pageLoader.onLoadComplete(this, error, 
						DynamicInfoConverter.translatePageList(list, listView.getContext()));
			}
		};		
		addListener(listener);
		
		NdPagination pagination = new NdPagination();
		pagination.setPageIndex(pageIndex + 1);
		pagination.setPageSize(pageConfig.getPageSize());
		requestPage(pagination, getContext(), listener);
	}
	
	/**
	 * Looks up each entry's uin in the friend data held by ServiceClient. An entry whose uin has
	 * no friend record keeps its server values. A found friend always replaces the checksum.
	 */
	private static void applyFriendInfo(NdPageList<DynamicInfo> pageList) {
		if (null == pageList) {
			return;
		}			
		List<DynamicInfo> infos = pageList.getList();
		if (null == infos) {
			return;
		}
		
		int count = infos.size();
		ServiceClient service = ServiceClient.getInstance();
		
		for (int i = 0; i < count; ++i) {
			DynamicInfo info = infos.get(i);
			FriendSection friendInfo = service.getFriendUserInfo(info.getUin());
			
			if (friendInfo != null) {
				info.setChecksum(friendInfo.getCheckSum());
				
				String remarkName = friendInfo.getRemark();
				
				// The remark replaces the nickname only when it has non-blank text. For example, a
				// remark of "  " trims to "", so the server nickname stays.
				if (remarkName != null && !remarkName.trim().equals("")) {
					info.setNickName(remarkName);
				}
			}	
		}
	}

	public View createItemView(LayoutInflater inflater) {
		return (NdUserFangleExtItem) inflater.inflate(Layout.bi, null);
	}	
	
	/**
	 * Opens category 120 without a ContentParams bundle; this view reads no arguments.
	 */
	public static void showDynamicPage() {
		ActivityRouter.popCategory(120, null);
	}	
}
