/*
 * Shows a paged list of dynamic entries for one user, whose uin, nickname and checksum arrive in a
 * ContentParams bundle registered under id 3015 by openDynamicByUser. On a reload, updateContent
 * reads and unregisters that bundle, attaches the ListAdapterHelper to the inflated ListView with
 * this view as its callback, and refreshes only when a uin was supplied. loadPage asks
 * ServiceClient for one page. Its listener stamps every entry with the stored user fields,
 * converts the page through DynamicInfoConverter and hands the result to the helper. The remaining
 * callback methods build and fill the item, empty and footer views.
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

public class DynamicInfoByUserView extends NdFrameInnerContent 
											implements ListAdapterCallback<BaseAddresser> {

	@Override
	protected void setupView() {
		Context context = getContext();
		refreshPending = true;
		focused = true;
		{
			// A fixed string resource; nothing in this class replaces it later.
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
			// Must run before attach and refresh, because loadPage sends the uin this call stores.
			loadArguments();			
			
			pageLoader.attach(getContext(), listView, this, pageConfig);
			// Without a uin the list is attached but no page is ever requested, so it stays empty.
			if (uin != null) {
				pageLoader.refresh();
			}
			
		}
	}
	
	protected ListAdapterHelper<NdPageList<BaseAddresser>, BaseAddresser> pageLoader = 
					new ListAdapterHelper<NdPageList<BaseAddresser>, BaseAddresser>();
	
	private PageListDataSource<BaseAddresser> pageConfig = new PageListDataSource<BaseAddresser>();
	
	private ListView listView;
	
	/**
	 * The network call is kept in this overridable hook; loadPage passes the stored uin to it.
	 */
	protected void requestPage(String uin, NdPagination pagination,
			Context context, NdCallbackListener<NdPageList<DynamicInfo>> listener) {
		ServiceClient.getInstance().fetchDynamicPage(uin, pagination, context, listener);
	}
	
	public DynamicInfoByUserView(Context context) {
		super(context);
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		// The inflated root is itself the ListView, so it serves both as the frame content and as
		// the list the helper attaches to.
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
	 * Only hasMore matters here: the progress indicator shows while more pages remain, and the
	 * error code and count are ignored.
	 */
	public void updateFooter(View footerView, int errCode, int count, boolean hasMore) {
		((NdListViewFooter) footerView).setProgressVisible(hasMore);
	}

	/**
	 * The requested page index is one more than the argument, so an argument of 0 asks for page 1.
	 */
	public void loadPage(int pageIndex) {
		NdCallbackListener<NdPageList<DynamicInfo>> listener = 
				new NdCallbackListener<NdPageList<DynamicInfo>>() {
			@Override
			public void callback(int error, NdPageList<DynamicInfo> list) {
				// Must run before translatePageList so the converted items already carry this
				// user's checksum, nickname and uin in place of the server values.
				applyUserInfo(list);
				
				pageLoader.onLoadComplete(this, error, 
						DynamicInfoConverter.translatePageList(list, listView.getContext()));
			}
		};		
		addListener(listener);
		
		NdPagination pagination = new NdPagination();
		pagination.setPageIndex(pageIndex + 1);
		// The page size comes from the same PageListDataSource the helper was attached with, so
		// both agree on page boundaries.
		pagination.setPageSize(pageConfig.getPageSize());
		requestPage(uin, pagination, getContext(), listener);
	}
	
	/**
	 * A null page or a null inner list is left alone. Otherwise every entry gets the same three
	 * values, including nulls if the bundle lacked them.
	 */
	private void applyUserInfo(NdPageList<DynamicInfo> pageList) {
		if (null == pageList) {
			return;
		}			
		List<DynamicInfo> infos = pageList.getList();
		if (null == infos) {
			return;
		}
		
		int count = infos.size();
		
		for (int i = 0; i < count; ++i) {
			DynamicInfo info = infos.get(i);
			info.setChecksum(checkSum);
			info.setNickName(nickName);
			info.setUin(uin);
		}
	}

	public View createItemView(LayoutInflater inflater) {
		return (NdUserFangleExtItem) inflater.inflate(Layout.bi, null);
	}	
	
	/**
	 * Packs the three values under the keys that loadArguments reads back, then opens category 121
	 * with them.
	 */
	public static void openDynamicByUser(String uin, String name, String checkSum) {
		
		ContentParams params = new ContentParams(3015);
		params.putExtra(UIN_KEY, uin);
		params.putExtra(NAME_KEY, name);
		params.putExtra(CHECK_KEY, checkSum);
		
		ActivityRouter.popCategory(121, params);		
	}	
	
	private static final String UIN_KEY = "Uin";
	private static final String NAME_KEY = "Name";
	private static final String CHECK_KEY = "check";
	
	private String uin;
	private String nickName;
	private String checkSum;
	
	/**
	 * The callback is unregistered even when no bundle was found. In that case the fields are not
	 * cleared, so a later reload keeps the previous user's values.
	 */
	private void loadArguments() {
		ContentParams params = ActivityRouter.getCallback(3015);
		if (params != null) {
			uin = (String) params.getExtra(UIN_KEY);
			nickName = (String) params.getExtra(NAME_KEY);
			checkSum = (String) params.getExtra(CHECK_KEY);
		}
		ActivityRouter.unregisterCallbackById(3015);
	}
	
}
