package com.nd.commplatform.request;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdRankPageList;
import com.nd.commplatform.entry.NdUserRankInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdLeaderBoardListItem;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;

import java.util.List;

/**
 * Leaderboard view.
 */
public class LeaderboardSwitcherView extends NdFrameInnerContent
    implements HeaderProvider, ListAdapterCallback<NdUserRankInfo> {
    /**
     * Extra keys written by openLeaderboard and launchLeaderboard and read back in readArguments;
     * both values are Strings.
     */
    public static final String LEADERBOARD_ID_KEY = "NdLeaderBoardSwitcherView_LeaderboardId";

    public static final String UIN_KEY = "NdLeaderBoardSwitcherView_Uin";

    private View loadingView;

    private View noDataView;

    private ViewGroup contentContainer;

    private LeaderboardSwitcherBase switcher;

    private View headerView;

    private ListView listView;

    private ListAdapterHelper<NdPageList<NdUserRankInfo>, NdUserRankInfo> pageLoader;

    private PageListDataSource<NdUserRankInfo> pageSizeHolder;

    private String leaderboardId;

    private String uin;

    private View switcherContainer;

    /**
     * Create a new instance.
     * 
     * @param context The current context.
     * @param attrs Specification for this view.
     */
    public LeaderboardSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.switcher = new LeaderboardSwitcherBase();
        this.pageLoader = new ListAdapterHelper<NdPageList<NdUserRankInfo>, NdUserRankInfo>();
        this.pageSizeHolder = new PageListDataSource<NdUserRankInfo>();
    }

    /**
     * Create a new instance.
     * 
     * @param context The current context.
     */
    public LeaderboardSwitcherView(Context context) {
        super(context);
        this.switcher = new LeaderboardSwitcherBase();
        this.pageLoader = new ListAdapterHelper<NdPageList<NdUserRankInfo>, NdUserRankInfo>();
        this.pageSizeHolder = new PageListDataSource<NdUserRankInfo>();
    }

    /**
     * Create and initialize all widgets for this view.
     */
    @Override
    protected void updateContent(boolean refreshPending, int trigger) {
        // Arguments are read first: leaderboardId gates showLoading and showNoData, and uin
        // decides the report button.
        if (refreshPending) {
            readArguments();
            this.switcher.setOwner(this);
            boolean logined = ServiceClient.getInstance().isLogined();
            String userId = ServiceClient.getInstance().getUserId();
            // Hidden when logged out or when the board is for another user; a null uin counts as
            // the current user. Nothing here turns it back on.
            if (!logined || (this.uin != null && !this.uin.equals(userId))) {
                this.switcher.setShowActionButton(false);
            }
            // The container and rank hint must be set before bindUserInfo and the show methods,
            // which use them.
            this.switcher.setContainer(this.contentContainer);
            this.switcher.setRankHint(this.switcherContainer);

            // Must come before showLoading and showNoData, which write the header tab groups bound
            // here.
            this.switcher.bindUserInfo(this.headerView);
            this.pageLoader.setHeaderProvider(this);
            this.pageLoader.attach(getContext(), this.listView, this, this.pageSizeHolder);
            this.switcher.setReportTarget(this.leaderboardId);

            // isOnline returns ActivityRouter.isPortrait(): true shows the primary tab layout,
            // false the secondary one.
            if (this.isOnline()) {
                this.showLoading();
            } else {
                this.showNoData();
            }
            // The first query reads its tab indexes from the set just shown.
            this.pageLoader.refresh();
        }
    }

    private boolean isOnline() {
        return ActivityRouter.isPortrait();
    }

    /**
     * Configure member variables top properly control this view.
     */
    @Override
    protected void setupView() {
        super.refreshPending = false;
        super.focused = false;
        super.hasTitle = false;
        super.name = null;
        super.clickListener = null;
        super.allowBack = true;
        super.scrollable = false;
    }

    /**
     * Inflate the layout for this view.
     * 
     * @param inflater Inflater used to create the view.
     * @return Root of the new layout.
     */
    @Override
    protected View createView(LayoutInflater inflater) {

        // Inflated once with no parent and returned unchanged by createHeaderView, so one header
        // instance is both bound in updateContent and placed in the list.
        headerView = inflater.inflate(ResourceIds.Layout.leaderboardHeader, null);

        return inflater.inflate(ResourceIds.Layout.leaderboardView, null);
    }

    /**
     * Find the widgets on this page.
     * 
     * @param layout Root of the layout.
     */
    @Override
    protected void bindView(View layout) {
        this.contentContainer = (ViewGroup) layout.findViewById(ResourceIds.Id.tabContainer);
        this.listView = (ListView) layout.findViewById(ResourceIds.Id.leaderboardList);
        this.switcherContainer = layout.findViewById(ResourceIds.Id.rankHint);
    }

    /**
     * Switch to leaderboard page.
     * 
     * @param trigger Trigger that cause page switch.
     * @return The next page.
     */
    @Override
    public NdFrameInnerContent selectPage(int trigger) {

        // Reapplies the layout choice on every selection. It does nothing until the arguments have
        // supplied a leaderboardId.
        if (this.isOnline()) {
            this.showLoading();
        } else {
            this.showNoData();
        }

        return super.selectPage(trigger);
    }

    private void showLoading() {
        // leaderboardId is set only in readArguments, so this check also keeps the tabs hidden
        // until updateContent has bound the header.
        if (null == this.leaderboardId) {
            return;
        }
        // Inflated and bound once; later calls only show the cached layout again.
        if (this.loadingView == null) {
            LayoutInflater inflater = (LayoutInflater) super.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.loadingView = inflater.inflate(ResourceIds.Layout.leaderboardPrimaryTabs, null);
            this.switcher.bindPrimaryTabs(this.loadingView);
        }
        this.switcher.showPrimaryTabs();
    }

    private void showNoData() {
        if (null == this.leaderboardId) {
            return;
        }
        if (null == this.noDataView) {
            LayoutInflater inflater = (LayoutInflater) super.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.noDataView = inflater.inflate(ResourceIds.Layout.leaderboardSecondaryTabs, null);
            this.switcher.bindSecondaryTabs(this.noDataView);
        }
        this.switcher.showSecondaryTabs();
    }

    /**
     * Clear content of this view.
     */
    public void reset() {
    	// Runs when a tab changes. The share message is dropped so it cannot belong to the
    	// previous board; the next successful load sets it again.
    	this.switcher.setMessage(null);
    
        if (!this.pageLoader.hasAdapter()) {
            // Requires the list's empty view to be a ViewGroup whose first child is an
            // NdListBlankView.
            ViewGroup container = (ViewGroup) this.listView.getEmptyView();
            NdListBlankView blank = (NdListBlankView) container.getChildAt(0);
            blank.showEmptyState(0);
        }
    
        this.switcher.clearInfo();
        this.pageLoader.reset();
    }

    /**
     * Callback 3002 is consumed once. After it is unregistered, a later refresh finds null and
     * keeps the earlier values.
     */
    private void readArguments() {
        ContentParams options = ActivityRouter.getCallback(3002);
        if (options != null) {
            this.leaderboardId = (String) options.getExtra(LEADERBOARD_ID_KEY);
            this.uin = (String) options.getExtra(UIN_KEY);
        }
        ActivityRouter.unregisterCallbackById(3002);
    }

    /**
     * Open the leaderboard.
     * 
     * @param leaderboardId Leaderboard Id.
     * @param uin Uin of the user the leaderboard is opened for.
     */
    public static void openLeaderboard(String leaderboardId, String uin) {
        // Both openers must use id 3002 and these keys to match readArguments.
        ContentParams options = new ContentParams(3002);
        options.putExtra(LEADERBOARD_ID_KEY, leaderboardId);
        options.putExtra(UIN_KEY, uin);
        ActivityRouter.popCategory(109, options);
    }

    /**
     * Open the leaderboard.
     * 
     * @param context The current context.
     * @param leaderboardId Leaderboard Id.
     * @param uin Uin of the user the leaderboard is opened for.
     */
    public static void launchLeaderboard(Context context, String leaderboardId, String uin) {
        ContentParams options = new ContentParams(3002);
        options.putExtra(LEADERBOARD_ID_KEY, leaderboardId);
        options.putExtra(UIN_KEY, uin);
        ActivityRouter.startViewWithCallback(context,
                -1, 109, options);
    }

    /**
     * Create a line item.
     * 
     * @param inflater Inflater that is used to create the item.
     * @return Root of the new layout.
     */
    public View createItemView(LayoutInflater inflater) {
        return (NdLeaderBoardListItem) inflater.inflate(ResourceIds.Layout.leaderboardListItem, null);
    }

    public BaseHolder createItemHolder(View view) {
        return new UserRankHolder((NdLeaderBoardListItem) view);
    }

    public void onItemClick(NdUserRankInfo info, BaseHolder tag) {
        // Chat opens only for a logged-in user; otherwise clicks do nothing.
        if (ServiceClient.getInstance().isLogined()) {
            FriendChatOpener.openChatWith(info.getUin());
        }
    }

    public void resetItem(BaseHolder tag) {
        ((UserRankHolder) tag).reset();
    }

    /**
     * Fill the line item.
     * 
     * @param tag Its layout contains the item.
     * @param info Display info of the item.
     */
    public void bindItem(BaseHolder tag, NdUserRankInfo info) {
        ((UserRankHolder) tag).bind(info);
    }

    /**
     * Reset the empty view to the default state.
     * 
     * @param blank Blank view to reset.
     */
    public void showEmptyView(View blank) {
        NdListBlankView nd = (NdListBlankView) blank;
        nd.showEmptyState(0);
    }

    /**
     * Set displayed message of the empty view.
     * 
     * @param blank Blank view to reset.
     */
    public void setBlankText(View blank, int refreshId) {
        NdListBlankView nd = (NdListBlankView) blank;
        nd.showHint(ResourceIds.StringIds.leaderboardHint);
    }

    /**
     * Create the empty view of the list.
     * 
     * @param inflater Inflater that is used to create the view.
     * @return Root of the new layout.
     */
    public View createEmptyView(LayoutInflater inflater) {
        return (NdListBlankView) inflater.inflate(ResourceIds.Layout.listBlankView, null);
    }

    public View createFooterView(LayoutInflater inflater) {
        return (NdListViewFooter) inflater.inflate(ResourceIds.Layout.listViewFooter, null);
    }

    /**
     * Layout the footer.
     * 
     * @param footer Component to be bound.
     * @param trigger Trigger that cause the call.
     * @param visible Whether the progress bar should be visible.
     */
    public void updateFooter(View footer, int trigger, int count, boolean visible) {
        NdListViewFooter nd = (NdListViewFooter) footer;
        nd.setProgressVisible(visible);
    }

    /**
     * Load score list infos by page.
     * 
     * @param pageIndex Index of the page to load.
     */
    public void loadPage(int pageIndex) {
        ServiceClient service = ServiceClient.getInstance();
        NdCallbackListener listener = new NdCallbackListener() {
            @Override
            public void callback(int state, Object object) {
                onPageLoaded(state, (NdRankPageList<NdUserRankInfo>) object);
            }

            public void onPageLoaded(int code, NdRankPageList<NdUserRankInfo> infos) {
                // decorateNicknames edits items in place and returns the same object, so the
                // header update below also sees the decorated names.
                pageLoader.onLoadComplete(this, code, decorateNicknames(infos));
                pageLoader.updateHeaderItem(code, infos);
                if (!pageLoader.hasAdapter()) {
                    // Only a failed load with no adapter shows the hint here.
                    if (code != 0) {
                        ViewGroup container = (ViewGroup) listView.getEmptyView();
                        NdListBlankView blank = (NdListBlankView) container.getChildAt(0);
                        blank.showHint(ResourceIds.StringIds.leaderboardHint);
                    }
                }
                // The message is kept only from successful pages that carry extras; a failure
                // keeps the previous one.
                if (infos != null && 0 == code) {
    				String message = infos.getExtras();
    				if (message != null) {
    					switcher.setMessage(message);
    				}
    			}
            }

        };
        this.addListener(listener);
        NdPagination pagination = new NdPagination();
        // pageIndex is zero-based and the request is one-based, so page 0 is sent as 1.
        pagination.setPageIndex(pageIndex + 1);
        pagination.setPageSize(this.pageSizeHolder.getPageSize());
        // Tab indexes are read when the request is made, so a load reflects the tabs checked when
        // it started.
        service.queryLeaderboard(pagination, this.leaderboardId, this.uin,
                this.switcher.getSecondaryTabIndex(),
                this.switcher.getPrimaryTabIndex(), super.getContext(), listener);
    }

    /**
     * Replaces each nickname with DeviceUtil.getDisplayName(uin, nickname). A null page or list
     * passes through unchanged.
     */
    private NdRankPageList<NdUserRankInfo> decorateNicknames(
            NdRankPageList<NdUserRankInfo> infos) {
        if (null == infos) {
            return infos;
        }
        List<NdUserRankInfo> users = infos.getList();
        if (null == users) {
            return infos;
        }
        int size = users.size();

        for (int i = 0; i < size; ++i) {
            NdUserRankInfo user = users.get(i);
            String displayName = DeviceUtil.getDisplayName(user.getUin(), user.getNickName());
            user.setNickName(displayName);
        }
        return infos;
    }

    /**
     * Get the header view.
     * 
     * @param inflater Inflater used to create the view.
     * @return The header view.
     */
    public View createHeaderView(LayoutInflater inflater) {
        return this.headerView;
    }

    /**
     * Apply result loaded from the paged back to the header view.
     * 
     * @param header Header view.
     * @param code Result code of the load; 0 is success.
     * @param result Data to be applied.
     */
    @SuppressWarnings("unchecked")
    public void bindHeader(View header, int code, Object result) {
        NdRankPageList<NdUserRankInfo> infos = (NdRankPageList<NdUserRankInfo>) result;
        // A null result always clears the header texts, because showRank gets no info and zero
        // users.
        if (null == infos) {
            this.switcher.showRank(code, null, 0);
            return;
        }
        // The page's total count becomes the user total in the rank text.
        this.switcher.showRank(code, infos.getT(), infos.getTotalCount());
    }
}
