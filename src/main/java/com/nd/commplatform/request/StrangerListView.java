/*
 * Lists the user's recent strangers in pages and uses ListAdapterHelper just as the advanced
 * search results do, but without a search condition. The first updateContent attaches the helper
 * to the list view and always refreshes. loadPage requests each page from
 * ServiceClient.getRecentStrangers, and fillNicknames rewrites every nickname before the helper
 * receives the page through onLoadComplete. openRecentStrangers shows this page through
 * ActivityRouter category 3002, and tapping a row opens a chat with that user.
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
import com.nd.commplatform.entry.NdStrangerUserInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdUserListItem;

import java.util.List;

public class StrangerListView extends NdFrameInnerContent implements
		ListAdapterCallback<NdStrangerUserInfo> {
	/**
	 * The pageLoader drives the paging callbacks below, and listAdapter supplies the page size
	 * used in each request.
	 */
	private ListAdapterHelper<NdPageList<NdStrangerUserInfo>, NdStrangerUserInfo> pageLoader = new ListAdapterHelper<NdPageList<NdStrangerUserInfo>, NdStrangerUserInfo>();
	private PageListDataSource<NdStrangerUserInfo> listAdapter = new PageListDataSource<NdStrangerUserInfo>();

	public StrangerListView(Context context) {
		super(context);
	}

	public StrangerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void updateContent(boolean initPage, int firstVisibleItem) {
		// Attaching and refreshing happen only on the first pass, so later updates do not restart
		// loading.
		if (initPage) {
			pageLoader.attach(super.getContext(), listView, this, listAdapter);
			pageLoader.refresh();
		}
	}

	@Override
	protected View createView(LayoutInflater layoutInflater) {
		listView = (ListView) layoutInflater.inflate(Res.Layout.NDPAGELISTVIEW, null, false);
		return listView;
	}

	private ListView listView;

	@Override
	protected void bindView(View view) {
		setBackgroundResource(Res.drawable.nd_list_select_bg);
	}

	@Override
    public BaseHolder createItemHolder(View view) {
        // Adapts each NdStrangerUserInfo to the holder's DataItem; the checksum is read from and
        // written back to the user's base info, and the display text comes from
        // DeviceUtil.getStrangerDescription.
        return new UserListItemHolder<>((NdUserListItem) view,
                new DataItem<NdStrangerUserInfo>() {
                    @Override
                    public String getCheckSum() {
                        return item.getBaseUserInfo().getCheckSum();
                    }

                    public String buildDisplayName() {
                        return DeviceUtil.getStrangerDescription(
                        		getContext(), item);
                    }

                    @Override
                    public String getNickName() {
                        return item.getBaseUserInfo().getNickName();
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
                        return buildDisplayName();
                    }
                });
    }

    @Override
    public void onItemClick(NdStrangerUserInfo item, BaseHolder holder) {
        // A row tap opens a chat with that user, using the uin from the base info.
        FriendChatOpener.openChatWith(item.getBaseUserInfo().getUin());
    }

    @Override
    public void resetItem(BaseHolder holder) {
        ((UserListItemHolder<?>)holder).clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void bindItem(BaseHolder holder, NdStrangerUserInfo item) {
        ((UserListItemHolder)holder).bind(item);
    }

	@Override
	public void showEmptyView(View view) {
		((NdListBlankView) view).showEmptyState(0);
	}

	@Override
	public void setBlankText(View view, int dataSetId) {
		((NdListBlankView) view).showHint(Res.StringIds.nd_no_recent_strangers);
	}

	@Override
	public View createEmptyView(LayoutInflater layoutInflater) {
		return (NdListBlankView) layoutInflater.inflate(Res.Layout.NDLISTBLANKVIEW,
				null);
	}

	@Override
	public View createFooterView(LayoutInflater layoutInflater) {
		return (NdListViewFooter) layoutInflater.inflate(Res.Layout.NDLISTVIEWFOOTER,
				null);
	}

	@Override
	public void updateFooter(View view, int dataSetId, int displayState,
			boolean pending) {
		((NdListViewFooter) view).setProgressVisible(pending);
	}

	@Override
	public void loadPage(int pageIndex) {
		ServiceClient client = ServiceClient.getInstance();
		NdCallbackListener callbackListener = new NdCallbackListener() {
			public void onPageLoaded(int evtId, NdPageList<NdStrangerUserInfo> retList) {
				// The reply goes through fillNicknames before onLoadComplete, so the bound rows
				// carry display names.
				pageLoader.onLoadComplete(this, evtId, fillNicknames(retList));
			}

			@SuppressWarnings("unchecked")
			@Override
			public void callback(int evtId, Object retList) {
				onPageLoaded(evtId, (NdPageList<NdStrangerUserInfo>) retList);
			}

		};
		addListener(callbackListener);

		NdPagination pagination = new NdPagination();
		// The server page index is the helper's index plus one; for example, helper page 0 is
		// requested as page 1.
		pagination.setPageIndex(pageIndex+1);
		pagination.setPageSize(listAdapter.getPageSize());
		client.getRecentStrangers(pagination, super.getContext(), callbackListener);
	}

	//	将每项的昵称替换为显示名称
	private NdPageList<NdStrangerUserInfo> fillNicknames(
            NdPageList<NdStrangerUserInfo> retList) {
        // A null page, or a page with a null list, reaches the helper unchanged.
        if (null == retList) {
            return retList;
        }
        List<NdStrangerUserInfo> list = retList.getList();
        if (null == list) {
            return retList;
        }
        int count = list.size();
        for (int i=0; i<count; i++) {
        	NdStrangerUserInfo info = list.get(i);
            // Each nickname is replaced in place with DeviceUtil.getDisplayName for that uin and
            // its current nickname.
            info.getBaseUserInfo().setNickName( DeviceUtil.getDisplayName(
                    info.getBaseUserInfo().getUin(), info.getBaseUserInfo().getNickName()) );
        }
        return retList;
    }

	@Override
	public View createItemView(LayoutInflater layoutInflater) {
		NdUserListItem item = (NdUserListItem) layoutInflater.inflate(
				Res.Layout.NDUSERLISTITEM, null);
		item.setBackgroundResource(Res.DrawableIds.nd_list_item_bg);
		return item;
	}

	@Override
	protected void setupView() {
		Context context = super.getContext();
		this.refreshPending = true;
		this.focused = true;
		this.secondaryTitle = context
				.getString(Res.StringIds.nd_searchby_recentcontact);
		this.hasTitle = false;
		this.name = null;
		this.clickListener = null;
		this.allowBack = true;
		scrollable = false;
	}
	
	/**
	 * Called from the first row of SearchCategoryView; it shows category 3002 with no parameters.
	 */
	public static void openRecentStrangers(){
        ActivityRouter.popCategory(
				3002,
				null);
	}
}
