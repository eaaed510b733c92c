/*
 * Shows the user's pay records as a paged list. updateContent attaches the ListAdapterHelper to
 * the inflated ListView, with this view as the callback and pageConfig as the source, then
 * refreshes it. The helper then calls back into loadPage, item creation and binding, and the empty
 * and footer views. loadPage asks ServiceClient for one page and hands the result back to the
 * helper through onLoadComplete. Clicking a row stores the record in params id 1001 and pops
 * category 1106; the detail view reads its record from that same id.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdPayRecord;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdPayRecordListItem;

public class PayRecordListView extends NdFrameInnerContent implements ListAdapterCallback<NdPayRecord> {
    
    /**
     * Key under which loadPage stores its listener, so each new page request replaces the listener
     * of the previous one.
     */
    private static final int PAGE_REQUEST_ID = 1;

    /**
     * Drives paging and item views for the ListView; it needs attach before refresh, as
     * updateContent does.
     */
    private ListAdapterHelper<NdPageList<NdPayRecord>, NdPayRecord> pageLoader = new ListAdapterHelper<NdPageList<NdPayRecord>, NdPayRecord>();

    /**
     * Supplies the page size that loadPage puts into each request.
     */
    private PageListDataSource<NdPayRecord> pageConfig = new PageListDataSource<NdPayRecord>();

    private ListView listView;



    public PayRecordListView(Context context) {
        super(context);
    }

    @Override
    protected void setupView() {
        super.refreshPending = true;
        super.focused = true;
        super.secondaryTitle = getContext().getString(AppResources.StringIds.payRecordListTitle);
        super.hasTitle = false;
        super.name = null;
        super.clickListener = null;
        super.allowBack = false;
        super.scrollable = false;
    }


    @Override
    protected View createView(LayoutInflater inflater) {
        // The ListView is kept in a field so updateContent can attach the page loader to it, which
        // leaves bindView with nothing to look up.
        listView = (ListView) inflater.inflate(AppResources.Layout.payRecordList, null,false);
        
        return listView;
    }


    @Override
	protected void bindView(View view) {
		
	}

    
	@Override
    protected void updateContent(boolean changed, int changeType) {
        if (!changed) {
            return;
        }
        
        // Attach and refresh run again on every changed refresh, not just the first one.
        pageLoader.attach(super.getContext(), listView, this, pageConfig);
        pageLoader.refresh();
       
        
    }

  
    @Override
    public View createItemView(LayoutInflater inflater) {
        return new NdPayRecordListItem(getContext());
    }

    @Override
    public BaseHolder createItemHolder(View view) {
        // Each item view gets a holder with its own binder; bindItem and resetItem cast it back to
        // PayRecordHolder.
        return new PayRecordHolder((NdPayRecordListItem)view, new PayRecordBinder());
    }

    @Override
    public void onItemClick(NdPayRecord item, BaseHolder holder) {
        ContentParams params = new ContentParams(1001);
        params.putExtra("record", item);
        ActivityRouter.popCategory(1106, params);
    }

    @Override
    public void resetItem(BaseHolder holder) {
        ((PayRecordHolder)holder).clear();
    }

    @Override
    public void bindItem(BaseHolder holder, NdPayRecord item) {
    	// The row's position picks the background: rows 0, 2 and 4 get the even color, rows 1 and
    	// 3 the odd one.
    	PayRecordHolder holder1 = (PayRecordHolder) holder;
    	
    	// alternate row backgrounds
    	if(holder1.getPosition()%2 == 0){
    		holder1.itemView.setBackgroundColor(getContext().getResources().getColor(AppResources.drawable.listItemBackgroundEven));
    	}else{
    		holder1.itemView.setBackgroundColor(getContext().getResources().getColor(AppResources.drawable.listItemBackgroundOdd));
    	}
    	
        ((PayRecordHolder) holder).bind(item);
    }

    @Override
    public void showEmptyView(View view) {
        ((NdListBlankView) view).showEmptyState(AppResources.drawable.listBlankBackground);
    }

    /**
     * The error code is ignored, so every blank state shows the same hint text.
     */
    @Override
    public void setBlankText(View view, int errorCode) {
        ((NdListBlankView) view).showHint(AppResources.StringIds.payRecordListBlankHint);
    }

    @Override
    public View createEmptyView(LayoutInflater inflater) {
        return (NdListBlankView) inflater.inflate(AppResources.Layout.listBlankView, null);
    }

    @Override
    public View createFooterView(LayoutInflater inflater) {
        return (NdListViewFooter) inflater.inflate(AppResources.Layout.listViewFooter, null);
    }

    /**
     * Only the loading flag matters here; page size and item count do not change the footer.
     */
    @Override
    public void updateFooter(View view, int pageSize, int itemCount, boolean loading) {
        ((NdListViewFooter) view).setProgressVisible(loading);
    }

    @Override
    public void loadPage(int pageIndex) {
		// The listener is raw-typed: callback casts the result to a page of pay records and passes
		// it on, along with the listener itself and the command, to onLoadComplete.
		NdCallbackListener callback = new NdCallbackListener() {
           
			public void onPageLoaded(int cmd, NdPageList<NdPayRecord> result) {
				pageLoader.onLoadComplete(this, cmd, result);
			
			}
			@Override
			public void callback(int cmd, Object result) {
				onPageLoaded(cmd, (NdPageList<NdPayRecord>) result);
			}
        };
        
        // Registering under PAGE_REQUEST_ID replaces any earlier page listener of this view.
        replaceListener(PAGE_REQUEST_ID, callback, true);
        
        NdPagination pagination = new NdPagination();
        // The helper's page index starts at 0 while the request's starts at 1: index 0 asks for
        // page 1 and index 2 for page 3.
        pagination.setPageIndex(pageIndex + 1);
        pagination.setPageSize(pageConfig.getPageSize());

        ServiceClient.getInstance().getPayRecords(pagination,getContext(), (NdCallbackListener<NdPageList<NdPayRecord>>)callback);
    }

    
	/**
	 * Starts category 1107 from the given context, with no params.
	 */
	public static void openRecordList(Context categoryParam) {
        ActivityRouter.startViewWithCallback(categoryParam, 4, 1107, null);
    }
    
    
}
