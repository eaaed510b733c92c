/*
 * Shows the paged results of an advanced stranger search. The condition arrives through
 * ActivityRouter: startSearch stores the NdAdvanceSearch in ContentParams under callback id 3012
 * and pops category 3006. On the first updateContent, the view reads that condition and
 * unregisters it, then attaches ListAdapterHelper to the list view, and refreshes only when a
 * condition was found. The helper drives the ListAdapterCallback methods here: loadPage asks
 * ServiceClient.advanceSearch for a page, and the reply passes through fillNicknames before
 * reaching onLoadComplete. Tapping a row opens a chat with that user.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAdvanceSearch;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdStrangerUserInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdUserListItem;

import java.util.List;

public class AdvanceSearchResultView extends NdFrameInnerContent implements
        ListAdapterCallback<NdStrangerUserInfo> {
    private ListAdapterHelper<NdPageList<NdStrangerUserInfo>, NdStrangerUserInfo> pageLoader = new ListAdapterHelper<NdPageList<NdStrangerUserInfo>, NdStrangerUserInfo>();
    private PageListDataSource<NdStrangerUserInfo> listAdapter = new PageListDataSource<NdStrangerUserInfo>();

    private static final String CONDITION_KEY = "Condition_Key";

    /**
     * Stays null until loadSearchCondition finds a condition; while it is null no search request
     * is made.
     */
    private NdAdvanceSearch searchCondition = null;

    public AdvanceSearchResultView(Context context) {
        super(context);
    }

    public AdvanceSearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void updateContent(boolean initPage, int firstVisibleItem) {
        // Runs only on the first pass, because the condition is unregistered once it has been read
        // and a second read would find nothing.
        if (initPage) {
            loadSearchCondition();
            
            // Attach must come before refresh so that the helper knows the list, callbacks and
            // data source it will fill.
            pageLoader.attach(super.getContext(), listView, this, listAdapter);
            if (null != searchCondition) {
                pageLoader.refresh();
            }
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
    	// Wraps each row view in a holder whose DataItem reads and writes the bound user's base
    	// info; the shown text comes from DeviceUtil.getStrangerDescription, not the nickname.
    	return new UserListItemHolder<>((NdUserListItem) view,
        new DataItem<NdStrangerUserInfo>() {
            @Override
            public String getCheckSum() {
                return item.getBaseUserInfo().getCheckSum();
            }

            public String buildDisplayName() {
                return DeviceUtil.getStrangerDescription(getContext(), item);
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
    	((NdListBlankView)view).showEmptyState(0);
    }

    @Override
    public void setBlankText(View view, int dataSetId) {
    	((NdListBlankView)view).showHint(Res.StringIds.advans_search_result_nodata);
    }

    @Override
    public View createEmptyView(LayoutInflater layoutInflater) {
        return (NdListBlankView) layoutInflater.inflate(Res.Layout.NDLISTBLANKVIEW, null);
    }

    @Override
    public View createFooterView(LayoutInflater layoutInflater) {
        return (NdListViewFooter) layoutInflater.inflate(Res.Layout.NDLISTVIEWFOOTER, null);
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
                // Each reply is passed through fillNicknames before the helper sees it, so rows
                // bind the display names.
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
        // The request's page index is the helper's index plus one; for example, helper page 0 is
        // sent as page 1.
        pagination.setPageIndex(pageIndex+1);
        pagination.setPageSize(listAdapter.getPageSize());
        client.advanceSearch(searchCondition, pagination, super.getContext(), callbackListener);
    }

    // 将每项的昵称替换为显示名称
    private NdPageList<NdStrangerUserInfo> fillNicknames(
            NdPageList<NdStrangerUserInfo> retList) {
        // A null page, or a page with a null list, is passed on unchanged so that onLoadComplete
        // still receives the result.
        if (null == retList) {
            return retList;
        }
        List<NdStrangerUserInfo> list = retList.getList();
        if (null == list) {
            return retList;
        }
        int count = list.size();
        for (int i = 0; i < count; i++) {
        	NdStrangerUserInfo info = list.get(i);
        	// Changes each entry in place, so the page returned is the same object that came in.
        	info.getBaseUserInfo().setNickName(DeviceUtil.getDisplayName(info.getBaseUserInfo().getUin(), info.getBaseUserInfo().getNickName()));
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
        Context context = getContext();
        refreshPending = true;
        focused = true;
        secondaryTitle = context.getString(Res.StringIds.NdMainPage_text_StrangerHeader);
        hasTitle = false;
        name = null;
        clickListener = null;
        allowBack = true;
        scrollable = false;
    }
    
    private void loadSearchCondition() {
    	// Reads the condition stored by startSearch, then unregisters id 3012 whether or not it
    	// was found, so a later open without startSearch finds none.
    	ContentParams cp = ActivityRouter.getCallback(3012);
    	if (cp != null) {
    		searchCondition = (NdAdvanceSearch) cp.getExtra(CONDITION_KEY);
    	}
    	ActivityRouter.unregisterCallbackById(3012);
	    
    }
    
    /**
     * Hands the condition to the result page: it is stored under the shared key for callback id
     * 3012 and then category 3006 is shown.
     */
    public static void startSearch(NdAdvanceSearch as) {
    	ContentParams cp = new ContentParams(3012);
    	cp.putExtra(CONDITION_KEY, as);
    	ActivityRouter.popCategory(3006, cp);
    }
}
