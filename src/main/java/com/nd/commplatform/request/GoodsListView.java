/*
 * Paged product list headed by the user's virtual currency balance. On resume it reads the launch
 * arguments stored under callback id 7060 and fetches the balance. Only when that succeeds with a
 * non-null balance does it attach the paging helper and ask for a server message to show in a
 * dialog. The paging helper drives the list through the callback methods here: loadPage requests a
 * page, the item methods build and bind product rows, and the header methods put a balance row
 * above the list. The balance field is shared by the header, the row binder and item clicks, so it
 * has to be set before paging starts.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdProductInfo;
import com.nd.commplatform.entry.NdVirtualCurrencyBalance;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdListBlankView;
import com.nd.commplatform.widget.NdListViewFooter;
import com.nd.commplatform.widget.NdUserListItem;
import com.nd.commplatform.widget.goods.NdGoodsListItem;

import java.text.DecimalFormat;

public class GoodsListView extends NdFrameInnerContent implements HeaderProvider, ListAdapterCallback<NdProductInfo> {
    private ListAdapterHelper<NdPageList<NdProductInfo>, NdProductInfo> pageLoader;
    private int appId;
    private String cateId;
    private int feedType;
    private int packageId;
    private NdVirtualCurrencyBalance balance;
    private ListView listView;
    private NdListBlankView blankView;
    private PageListDataSource<NdProductInfo> pageConfig;
    public static final String APP_ID_KEY = "appId";
    public static final String CATE_ID_KEY = "cateId";
    public static final String FEED_TYPE_KEY = "feedType";
    public static final String PACKAGE_ID_KEY = "packageId";
    /**
     * Holds the header row's binder, kept so later refreshes can rebind the current balance
     * without building a new header view.
     */
    UserListItemHolder balanceBinder;

    public GoodsListView(Context context) {
        super(context);
        // These defaults of 0 for appId and feedType, and packageId's Java default of 0, remain
        // when the launch arguments omit them.
        this.appId = 0;
        this.feedType = 0;
        this.pageLoader = new ListAdapterHelper<NdPageList<NdProductInfo>, NdProductInfo>();
        this.pageConfig = new PageListDataSource<NdProductInfo>();
    }

    public GoodsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.appId = 0;
        this.feedType = 0;
        this.pageLoader = new ListAdapterHelper<NdPageList<NdProductInfo>, NdProductInfo>();
        this.pageConfig = new PageListDataSource<NdProductInfo>();
    }

    @Override
    protected void updateContent(boolean isResume, int resultCode) {
        if (isResume) {
            // Arguments are restored before the balance fetch because the paging and message
            // requests started from its callback read appId, cateId, feedType and packageId.
            this.restoreArguments();
            this.fetchBalance();
        }
        else {
            // Without resume, the session's cached balance replaces the field only when present,
            // and then the header and list rows are redrawn with it.
            final NdVirtualCurrencyBalance balance = SessionState2.getInstance().getVirtualBalance();
            if (balance != null) {
                this.balance = balance;
            }
            this.bindBalanceItem(null);
            this.pageLoader.notifyDataChanged();
        }
    }

    /**
     * Loading is turned on before the request and off in the callback; the listener is registered
     * through addListener before the request is made.
     */
    private void fetchBalance() {
        final NdCallbackListener listener = new NdCallbackListener() {
            @Override
            public void callback(final int n, final Object o) {
                this.onBalanceResult(n, (NdVirtualCurrencyBalance)o);
            }

            public void onBalanceResult(final int n, final NdVirtualCurrencyBalance balance) {
                GoodsListView.this.setLoading(false);
                // On an error code, or a success with no balance, the blank view is hidden and
                // paging is never attached, so the list stays unpopulated.
                if (n != 0) {
                    GoodsListView.this.hideBlankView();
                    ToastHelper.showErrorToast(this, GoodsListView.this.getContext(), n);
                }
                else {
                    if (balance == null) {
                        GoodsListView.this.hideBlankView();
                        return;
                    }
                    GoodsListView.this.balance = balance;
                    // Paging starts only here, after balance is non-null, which keeps bindItem and
                    // onItemClick from reading a null balance.
                    GoodsListView.this.initPaging();
                    GoodsListView.this.fetchMessage();
                }
            }
        };
        this.setLoading(true);
        this.addListener(listener);
        SessionState2.getInstance().fetchVirtualBalance(this.getContext(), listener, false);
    }

    private void hideBlankView() {
        if (this.blankView != null) {
            this.blankView.setVisibility(4);
        }
    }

    private void bindBalanceItem(final NdUserListItem ndUserListItem) {
        // Passing null rebinds the existing binder with the current balance; passing a header row
        // builds a new binder tied to that row.
        if (ndUserListItem == null && this.balanceBinder != null) {
            this.balanceBinder.bindData(this.balance, false);
            return;
        }
        this.balanceBinder = new UserListItemHolder<String>(ndUserListItem, new DataItem<String>() {
            private String cachedKey = null;


            @Override
            public CharSequence getDisplayText() {
                final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append(GoodsListView.this.getContext().getString(AppResources.StringIds.balancePrefix));
                final int length = spannableStringBuilder.length();
                // With a balance of 12.5 the amount reads 12.50. If the prefix is 8 characters
                // long, length is 8 and length2 is 13, and these two values bound the coloured
                // span.
                spannableStringBuilder.append(new DecimalFormat("0.00").format(GoodsListView.this.balance.getBalance()));
                final int length2 = spannableStringBuilder.length();
                spannableStringBuilder.append(GoodsListView.this.balance.getCurrency().getUnit());
                spannableStringBuilder.append(GoodsListView.this.balance.getCurrency().getName());
                // Only the amount is coloured
                spannableStringBuilder.setSpan(new ForegroundColorSpan(GoodsListView.this.getContext().getResources().getColor(AppResources.drawable.balanceAmount)), length, length2, 33);
                return spannableStringBuilder;
            }

            // Returns whatever setCheckSum last stored, starting from null.
            @Override
            public String getCheckSum() {
                return this.cachedKey;
            }

            @Override
            public String getNickName() {
                return ServiceClient.getInstance().getUserNickName();
            }

            @Override
            public String getUin() {
                return ServiceClient.getInstance().getUserUin();
            }

            @Override
            public void setCheckSum(final String cachedKey) {
                this.cachedKey = cachedKey;
            }
        });
        this.balanceBinder.bindData(this.balance, false);
    }

    private void initPaging() {
        // The helper is given this view as both header provider and item callback, and pageConfig
        // supplies the page size that loadPage also reads.
        this.pageLoader.setHeaderProvider(this);
        this.pageLoader.attach(super.getContext(), this.listView, this, this.pageConfig);
        this.pageLoader.refresh();
    }

    private void restoreArguments() {
        // Arguments come from the ContentParams registered under id 7060 by launchGoodsList or
        // launchGoodsListIn; the int values were boxed to Integer there, which matches the casts
        // below.
        final ContentParams callback = ActivityRouter.getCallback(7060);
        if (callback != null) {
            // appId, feedType and packageId change only when their extra is present, but cateId is
            // always overwritten and may become null.
            final Integer n = (Integer)callback.getExtra(APP_ID_KEY);
            if (n != null) {
                this.appId = n;
            }
            this.cateId = (String)callback.getExtra(CATE_ID_KEY);
            final Integer n2 = (Integer)callback.getExtra(FEED_TYPE_KEY);
            if (n2 != null) {
                this.feedType = n2;
            }
            final Integer n3 = (Integer)callback.getExtra(PACKAGE_ID_KEY);
            if (n3 != null) {
                this.packageId = n3;
            }
        }
        // The callback is unregistered whether or not it was found.
        ActivityRouter.unregisterCallbackById(7060);
    }

    @Override
    protected void setupView() {
        this.refreshPending = true;
        this.focused = true;
        final Context context = super.getContext();
        this.secondaryTitle = context.getString(AppResources.StringIds.goodsListTitle);
        this.hasTitle = false;
        this.allowBack = false;
        this.scrollable = false;
    }

    @Override
    protected View createView(final LayoutInflater layoutInflater) {
        return layoutInflater.inflate(AppResources.Layout.goodsListContent, null);
    }

    @Override
    protected void bindView(final View view) {
        this.listView = ((ListView)view.findViewById(AppResources.Id.goodsList));
    }


    /**
     * Called from the balance callback's success path; the message is requested for the current
     * appId.
     */
    private void fetchMessage() {
        final NdCallbackListener listener = new NdCallbackListener() {
            @Override
            public void callback(final int n, final Object o) {
                this.onMessageResult(n, (String)o);
            }

            public void onMessageResult(final int n, final String s) {
                GoodsListView.this.setLoading(false);
                if (n != 0) {
                    ToastHelper.showErrorToast(this, GoodsListView.this.getContext(), n);
                }
                else if (s != null && s.length() != 0) {
                    GoodsListView.this.showAlert(s);
                }
            }
        };
        this.addListener(listener);
        this.setLoading(true);
        ServiceClient.getInstance().fetchMessages(this.appId, this.getContext(), listener);
    }

    private void showAlert(final String s) {
        // When SessionState2.updateKey returns true for this text, no dialog is shown.
        if (this.shouldSuppress(s)) {
            return;
        }
        final AlertDialog.Builder alertDialog$Builder = new AlertDialog.Builder(this.getContext());
        // Line breaks are flattened before the message is shown
        alertDialog$Builder.setMessage(s.replace('\n', ' ').replace('\r', '\ufeff'));
        alertDialog$Builder.setPositiveButton(AppResources.StringIds.confirm, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int n) {
                dialogInterface.dismiss();
            }
        });
        alertDialog$Builder.setCancelable(true);
        // The dialog closes through its button or the back key, but a touch outside it is ignored
        // because setCanceledOnTouchOutside(false) is applied to the shown dialog.
        alertDialog$Builder.show().setCanceledOnTouchOutside(false);
    }

    private boolean shouldSuppress(final String s) {
        return SessionState2.getInstance().updateKey(s);
    }

    public View createItemView(final LayoutInflater layoutInflater) {
        return (NdGoodsListItem)layoutInflater.inflate(AppResources.Layout.goodsListItem, null);
    }

    public BaseHolder createItemHolder(final View view) {
        return new ProductItemBinder((NdGoodsListItem)view);
    }

    /**
     * Reads the currency from balance, which the balance callback has already set to a non-null
     * value before paging was attached.
     */
    public void onItemClick(final NdProductInfo ndProductInfo, final BaseHolder baseHolder) {
        ProductPurchaseFrame.show(this.appId, ndProductInfo, this.balance.getCurrency());
    }

    public void resetItem(final BaseHolder baseHolder) {
        ((ProductItemBinder)baseHolder).reset();
    }

    public void bindItem(final BaseHolder baseHolder, final NdProductInfo ndProductInfo) {
        ((ProductItemBinder)baseHolder).bind(ndProductInfo, this.balance.getCurrency());
    }

    public void showEmptyView(final View view) {
        ((NdListBlankView)view).showEmptyState(0);
    }

    /**
     * The hint argument is not used; the goods-list empty string is shown in every case.
     */
    public void setBlankText(final View view, final int hint) {
        ((NdListBlankView)view).showHint(AppResources.StringIds.goodsListEmpty);
    }

    public View createEmptyView(final LayoutInflater layoutInflater) {
        this.blankView = (NdListBlankView)layoutInflater.inflate(AppResources.Layout.listBlankView, null);
        return this.blankView;
    }

    public View createFooterView(final LayoutInflater layoutInflater) {
        return (NdListViewFooter)layoutInflater.inflate(AppResources.Layout.listViewFooter, null);
    }

    public void bindHeader(final View view, final int n, final Object o) {
    }

    /**
     * Only the progress flag is used; both counts are ignored.
     */
    public void updateFooter(final View view, final int n, final int n2, final boolean progressVisible) {
        ((NdListViewFooter)view).setProgressVisible(progressVisible);
    }

    public void loadPage(final int n) {
        final ServiceClient instance = ServiceClient.getInstance();
        final NdCallbackListener listener = new NdCallbackListener() {
            @Override
            public void callback(final int n, final Object o) {
                this.onPageLoaded(n, (NdPageList<NdProductInfo>)o);
            }

            public void onPageLoaded(final int n, final NdPageList<NdProductInfo> list) {
                // The helper gets the result first, and then the blank view is shown only for a
                // successful reply whose total count is 0.
                GoodsListView.this.pageLoader.onLoadComplete(this, n, list);
                boolean b = false;
                if (n == 0 && list != null && list.getTotalCount() == 0) {
                    b = true;
                }
                GoodsListView.this.notifyLoading(b);
            }
        };
        this.addListener(listener);
        final NdPagination ndPagination = new NdPagination();
        // The page index received here is offset by one for the request, so index 0 asks the
        // server for page 1, sized by the page config.
        ndPagination.setPageIndex(n + 1);
        ndPagination.setPageSize(this.pageConfig.getPageSize());
        instance.loadPage(this.appId, this.cateId, this.feedType, this.packageId, ndPagination, this.getContext(), listener);
    }

    private void notifyLoading(final boolean b) {
        if (this.blankView == null) {
            return;
        }
        // Clearing the list's own empty view leaves the blank view's visibility to the steps
        // below.
        this.listView.setEmptyView(null);
        if (!b) {
            // 4 is View.INVISIBLE and 0 below is View.VISIBLE, so any non-empty or failed load
            // hides the blank view.
            this.blankView.setVisibility(4);
            return;
        }
        // The cast requires the blank view's layout params to be RelativeLayout params; when it
        // has none yet, nothing is shown.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.blankView.getLayoutParams();
        if (layoutParams != null) {
            this.blankView.setVisibility(0);
            this.blankView.showHint(AppResources.StringIds.goodsListEmpty);
            this.blankView.setLayoutParams(layoutParams);
            this.blankView.invalidate();
        }
    }

    /**
     * Both launchers pack the same four arguments under callback id 7060 for category 605. This
     * one goes through popCategory, while launchGoodsListIn starts the view from the given context
     * with request code -1.
     */
    public static void launchGoodsList(final int n, final String s, final int n2, final int n3) {
        final ContentParams contentParams = new ContentParams(7060);
        contentParams.putExtra(APP_ID_KEY, n);
        contentParams.putExtra(CATE_ID_KEY, s);
        contentParams.putExtra(FEED_TYPE_KEY, n2);
        contentParams.putExtra(PACKAGE_ID_KEY, n3);
        ActivityRouter.popCategory(605, contentParams);
    }

    public static void launchGoodsListIn(final Context context, final int n, final String s, final int n2, final int n3) {
        final ContentParams contentParams = new ContentParams(7060);
        contentParams.putExtra(APP_ID_KEY, n);
        contentParams.putExtra(CATE_ID_KEY, s);
        contentParams.putExtra(FEED_TYPE_KEY, n2);
        contentParams.putExtra(PACKAGE_ID_KEY, n3);
        ActivityRouter.startViewWithCallback(context, -1, 605, contentParams);
    }

    public View createHeaderView(final LayoutInflater layoutInflater) {
        final RelativeLayout relativeLayout = new RelativeLayout(this.getContext());
        final NdUserListItem ndUserListItem = (NdUserListItem)layoutInflater.inflate(AppResources.Layout.userListItem, null);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        layoutParams.addRule(15);
        // This converts 20 dp to pixels and truncates the result, so at density 1.5 the top and
        // bottom margins are 30 px each. Rule 15 is CENTER_VERTICAL, and width -1 matches the
        // parent.
        layoutParams.topMargin = (int)(20.0f * this.getResources().getDisplayMetrics().density);
        layoutParams.bottomMargin = layoutParams.topMargin;
        relativeLayout.addView(ndUserListItem, layoutParams);
        ndUserListItem.setBackgroundResource(AppResources.DrawableIds.userListItemBackground);
        // Binding here makes the new header row the binder's target, so later null rebinds from
        // updateContent refresh this row.
        this.bindBalanceItem(ndUserListItem);
        return relativeLayout;
    }
}
