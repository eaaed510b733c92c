/*
 * Shows an addresser with a header user and a plain title/subtitle description. It has no action
 * button and does not branch on type. open registers the addresser under id 3016 and pops category
 * 122. On the view-creating pass, updateContent reads and unregisters it, then binds the header
 * via ActivityUserViewHolder and the description via a DescriptionBinder.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.nd.commplatform.uap.widget.NdActivityDescriptionExtView;
import com.nd.commplatform.uap.widget.NdActivityUserView;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class AddresserExtContent extends NdFrameInnerContent {

    private final static String KEY = "NdActivityAddresser";

    private ActivityUserViewHolder userHolder;

    private DescriptionBinder presenter;

    private BaseAddresser addresser;

    private NdActivityUserView userView;

    private NdActivityDescriptionExtView descriptionView;

    public AddresserExtContent(Context context) {
        super(context);
    }

    @Override
    protected void updateContent(boolean createViews, int requestId) {
        // Later refresh passes return at once and leave the bindings made on creation.
        if (!createViews) {
            return;
        }

        this.loadAddresser();
        // Without an addresser nothing is bound; the header and description would otherwise
        // dereference null.
        if (null == this.addresser) {
            return;
        }

        this.userHolder = new ActivityUserViewHolder(this.userView, this.addresser.getAddresser());
        this.userHolder.load();

        // Works for any addresser type, because only the title and subtitle common to
        // BaseAddresser are read.
        this.presenter = new DescriptionBinder(this.descriptionView, new DescriptionItem<BaseAddresser>(this.addresser) {

            @Override
            protected String getSubtitle() {
                return this.value.getSubtitle();
            }

            @Override
            protected String getTitle() {
                return this.value.getTitle();
            }

        });
        this.presenter.bindView();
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

    private void loadAddresser() {
        // Reads and then unregisters id 3016 so the params from open are consumed once. If none
        // are present, addresser keeps its previous value.
        ContentParams contentParams = ActivityRouter.getCallback(3016);
        if (contentParams != null) {
            this.addresser = (BaseAddresser) contentParams.getExtra(KEY);
        }

        ActivityRouter.unregisterCallbackById(3016);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(ResourceIds.Layout.activityAddresserExt, null);
    }

    @Override
    protected void bindView(View contentView) {
        this.userView = (NdActivityUserView) this.findViewById(ResourceIds.Id.activityUserView);
        this.descriptionView = (NdActivityDescriptionExtView) this.findViewById(ResourceIds.Id.activityDescriptionExt);
    }

    /**
     * The id 3016 here must match the one loadAddresser reads.
     */
    public static void open(BaseAddresser addresser) {
        ContentParams params = new ContentParams(3016);
        params.putExtra(KEY, addresser);
        ActivityRouter.popCategory(122, params);
    }

}
