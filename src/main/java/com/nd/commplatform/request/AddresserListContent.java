/*
 * Shows a header user above a list of addressers. open registers the addresser under id 3018 and
 * pops category 124. On the view-creating pass, updateContent reads it back as a ListAddresser,
 * binds the header via ActivityUserViewHolder, and hands the list to
 * ActivityUserListWithHeaderHolder, whose show call is deferred.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.nd.commplatform.uap.widget.NdActivityUserView;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class AddresserListContent extends NdFrameInnerContent {

    private final static String KEY = "NdActivityAddresser";

    private ActivityUserViewHolder userHolder;

    private ActivityUserListWithHeaderHolder listPresenter;

    /**
     * Cast to ListAddresser on load, so although open accepts any BaseAddresser, the object passed
     * must be a ListAddresser.
     */
    private ListAddresser addresserList;

    private NdActivityUserView userView;

    private ListView listView;

    public AddresserListContent(Context context) {
        super(context);

    }

    @Override
    protected void updateContent(boolean createViews, int requestId) {
        if (!createViews) {
            return;
        }

        this.loadAddresserList();
        // Without a list, neither the header nor the list is bound.
        if (null == this.addresserList) {
            return;
        }

        this.bindHolder();
        this.bindListPresenter();
    }

    private void bindHolder() {
        this.userHolder = new ActivityUserViewHolder(this.userView, this.addresserList.getAddresser());
        this.userHolder.load();
    }

    private void bindListPresenter() {
        this.listPresenter = new ActivityUserListWithHeaderHolder(this, this.listView, this.addresserList);
        // View.post queues show on the UI thread to run after updateContent returns, not during
        // this pass.
        this.post(new Runnable() {

            @Override
            public void run() {
                listPresenter.show();
            }

        });
    }

    @Override
    protected void setupView() {
        Context context = super.getContext();

        super.refreshPending = true;
        super.focused = true;

        super.secondaryTitle = context.getString(ResourceIds.StringIds.activityTitle);
        super.hasTitle = false;
        super.name = null;
        super.clickListener = null;

        super.allowBack = true;
        super.scrollable = false;
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(ResourceIds.Layout.activityAddresserList, null);
    }

    @Override
    protected void bindView(View contentView) {
        this.userView = (NdActivityUserView) this.findViewById(ResourceIds.Id.activityUserView);
        this.listView = (ListView) this.findViewById(ResourceIds.Id.activityList);
    }

    private void loadAddresserList() {
        // Reads and then unregisters id 3018 so the handed-over list is consumed once. With no
        // params the field keeps its previous value.
        ContentParams contentParams = ActivityRouter.getCallback(3018);
        if (contentParams != null) {
            this.addresserList = (ListAddresser) contentParams.getExtra(KEY);
        }

        ActivityRouter.unregisterCallbackById(3018);
    }

    public static void open(BaseAddresser addresser) {
        ContentParams params = new ContentParams(3018);
        params.putExtra(KEY, addresser);
        ActivityRouter.popCategory(124, params);
    }

}
