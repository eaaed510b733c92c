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

/**
 * Stranger list.
 */
public class StrangerListView2 extends NdFrameInnerContent
        implements ListAdapterCallback<NdStrangerUserInfo> {

    private ListAdapterHelper<NdPageList<NdStrangerUserInfo>, NdStrangerUserInfo> pageLoader;

    private PageListDataSource<NdStrangerUserInfo> pageSizeHolder;

    private ListView listView;

    /**
     * Read from callback 118. While it is 0, loadPage sends nothing.
     */
    private int appId;
    
    /**
     * Create a new instance.
     * 
     * @param context The current context.
     */
    public StrangerListView2(Context context) {
        super(context);
        this.pageLoader = new ListAdapterHelper<NdPageList<NdStrangerUserInfo>, NdStrangerUserInfo>();
        this.pageSizeHolder = new PageListDataSource<NdStrangerUserInfo>();
    }

    /**
     * Create a new instance.
     * 
     * @param context The current context.
     * @param attrs Specification for this view.
     */
    public StrangerListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pageLoader = new ListAdapterHelper<NdPageList<NdStrangerUserInfo>, NdStrangerUserInfo>();
        this.pageSizeHolder = new PageListDataSource<NdStrangerUserInfo>();
    }

    /**
     * Create and initialize all widgets for this view.
     */
    @Override
    protected void updateContent(boolean initialized, int trigger) {
        // Attach comes before refresh, which starts loading through loadPage.
        if (initialized) {
            this.pageLoader.attach(super.getContext(), this.listView, this,
                    this.pageSizeHolder);
            this.pageLoader.refresh();
        }
    }

    /**
     * Inflate the layout for this view.
     * 
     * @param inflater Inflater used to create the view.
     * @return Root of the new layout.
     */
    @Override
    protected View createView(LayoutInflater inflater) {
        // The list is the whole layout, so bindView has nothing to look up.
        this.listView = (ListView)inflater.inflate(ResourceIds.Layout.strangerListView, null, false);
        return this.listView;
    }

    /**
     * Find the widgets on this page.
     * 
     * @param layout Root of the layout.
     */
    @Override
    protected void bindView(View layout) {
    }

    public BaseHolder createItemHolder(View view) {
        // Every field is read from item's getBaseUserInfo(), and the checksum is written back
        // there. The text line comes from DeviceUtil.getStrangerDescription.
        return new UserListItemHolder<NdStrangerUserInfo>((NdUserListItem)view,
                new DataItem<NdStrangerUserInfo>() {

                    @Override
                    public String getNickName() {
                        return item.getBaseUserInfo().getNickName();
                    }

                    @Override
                    public String getUin() {
                        return item.getBaseUserInfo().getUin();
                    }

                    @Override
                    public String getCheckSum() {
                        return item.getBaseUserInfo().getCheckSum();
                    }

                    @Override
                    public void setCheckSum(String checkSum) {
                        item.getBaseUserInfo().setCheckSum(checkSum);
                    }

                    @Override
                    public CharSequence getDisplayText() {
                        return buildDisplayText();
                    }

                    public String buildDisplayText() {
                        return DeviceUtil.getStrangerDescription(StrangerListView2.this.getContext(), item);
                    }
                });
    }

    /**
     * Create a line item.
     * 
     * @param inflater Inflater that is used to create the item.
     * @return Root of the new layout.
     */
    public View createItemView(LayoutInflater inflater) {
        return (NdUserListItem)inflater.inflate(ResourceIds.Layout.userListItem, null);
    }

    public void onItemClick(NdStrangerUserInfo info, BaseHolder tag) {
        if (ServiceClient.getInstance().isLogined()) {
            FriendChatOpener.openChatWith(info.getBaseUserInfo().getUin());
        }
    }

    public void resetItem(BaseHolder tag) {
        UserListItemHolder<NdStrangerUserInfo> holder = (UserListItemHolder<NdStrangerUserInfo>) tag;
        // Background first, then clear, in the same order as bindItem.
        holder.updateBackground();
        holder.clear();
    }

    /**
     * Fill the line item.
     * 
     * @param tag Its layout contains the item.
     * @param info Display info of the item.
     */
    public void bindItem(BaseHolder tag, NdStrangerUserInfo info) {
        UserListItemHolder<NdStrangerUserInfo> holder = (UserListItemHolder<NdStrangerUserInfo>) tag;
        holder.updateBackground();
        holder.bind(info);
    }

    @Override
    protected void setupView() {
        Context context = super.getContext();
        
        super.refreshPending = true;
        super.focused = true;
        super.secondaryTitle = context.getString(ResourceIds.StringIds.strangerListTitle);
        super.hasTitle = false;
        super.name = null;
        super.clickListener = null;
        super.allowBack = true;
        super.scrollable = false;

        // appId is read during setup, so it is set before any page loads.
        readAppId();
    }

    /**
     * Reset the empty view to the default state.
     * 
     * @param blank Blank view to reset.
     */
    public void showEmptyView(View blank) {
        NdListBlankView nd = (NdListBlankView)blank;
        // Unlike the leaderboard, this empty state shows listBlankIcon.
        nd.showEmptyState(ResourceIds.drawable.listBlankIcon);
    }

    /**
     * Set displayed message of the empty view.
     * 
     * @param blank Blank view to reset.
     */
    public void setBlankText(View blank, int refreshId) {
        NdListBlankView nd = (NdListBlankView)blank;
        nd.showHint(ResourceIds.StringIds.strangerListHint);
    }

    /**
     * Create the empty view of the list.
     * 
     * @param inflater Inflater that is used to create the view.
     * @return Root of the new layout.
     */
    public View createEmptyView(LayoutInflater inflater) {
        return (NdListBlankView)inflater.inflate(ResourceIds.Layout.listBlankView, null);
    }

    /**
     * Create the footer of the list.
     * 
     * @param inflater Inflater that is used to create the footer.
     * @return Root of the new layout.
     */
    public View createFooterView(LayoutInflater inflater) {
        return (NdListViewFooter)inflater.inflate(ResourceIds.Layout.listViewFooter, null);
    }

    /**
     * Layout the footer.
     * 
     * @param footer Component to be bound.
     * @param trigger Trigger that cause the call.
     * @param visible Whether the progress bar should be visible.
     */
    public void updateFooter(View footer, int trigger, int count, boolean visible) {
        NdListViewFooter nd = (NdListViewFooter)footer;
        nd.setProgressVisible(visible);
    }

    /**
     * Load stranger infos by page.
     * 
     * @param pageIndex Index of the page to load.
     */
    public void loadPage(int pageIndex) {
        // Returns with no request and no onLoadComplete call, so the loader gets no completion for
        // this page.
        if (this.appId == 0) {
            return;
        }
        ServiceClient service = ServiceClient.getInstance();
        NdCallbackListener listener = new NdCallbackListener() {
            @Override
            public void callback(int state, Object object) {
                onPageLoaded(state, (NdPageList<NdStrangerUserInfo>)object);
            }

            public void onPageLoaded(int code, NdPageList<NdStrangerUserInfo> infos) {
                // Names are decorated in place before the helper sees the page.
                pageLoader.onLoadComplete(this, code, decorateNicknames(infos));
            }

        };

        NdPagination pagination = new NdPagination();
        // The zero-based index becomes one-based: page 0 is sent as 1.
        pagination.setPageIndex(pageIndex + 1);
        pagination.setPageSize(this.pageSizeHolder.getPageSize());
        this.addListener(listener);
        service.queryStrangers(this.appId, pagination, super.getContext(), listener);
    }
    
    /**
     * Replaces each nickname in the base user info with DeviceUtil.getDisplayName(uin, nickname).
     * A null page or list passes through unchanged.
     */
    private NdPageList<NdStrangerUserInfo> decorateNicknames(NdPageList<NdStrangerUserInfo> infos) {
        if (null == infos) {
            return infos;
        }
        List<NdStrangerUserInfo> users = infos.getList();
        if (null == users) {
            return infos;
        }
        int size = users.size();

        for (int i = 0; i < size; ++i) {
            NdStrangerUserInfo user = users.get(i);
            String displayName = DeviceUtil.getDisplayName(user.getBaseUserInfo().getUin(), user.getBaseUserInfo()
                    .getNickName());
            user.getBaseUserInfo().setNickName(displayName);
        }
        return infos;
    }

    private void readAppId() {
        // Callback 118 is consumed once; if it is missing, appId keeps its value.
        ContentParams options = ActivityRouter.getCallback(118);
        if (options != null) {
            // The extra must be a non-null Integer: unboxing null throws NullPointerException, and
            // any other type throws ClassCastException.
            this.appId = (Integer)options.getExtra("appId");
        }
        ActivityRouter.unregisterCallbackById(118);
    }

    public static void openAppList(int appId) {
        // Pairs with readAppId, so id 118 and the key "appId" must match it.
        ContentParams options = new ContentParams(118);
        options.putExtra("appId", Integer.valueOf(appId));
        ActivityRouter.popCategory(105, options);
    }
}
