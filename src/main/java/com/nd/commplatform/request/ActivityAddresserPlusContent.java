/*
 * Shows one addresser's details. open stores a BaseAddresser under KEY in ContentParams with id
 * 3017 and pops category 123. On the pass that creates views, updateContent takes it back through
 * loadAddresser and then binds three parts: the header user via ActivityUserViewHolder, a
 * description presenter chosen by the addresser's type, and an action button that is also
 * configured by type. Each bind step reads the view fields, so bindView must have assigned them
 * before updateContent runs.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.nd.commplatform.uap.widget.NdActivityDescriptionPlusImageView;
import com.nd.commplatform.uap.widget.NdActivityUserView;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

public class ActivityAddresserPlusContent extends NdFrameInnerContent {

    /**
     * Key for extra data.
     */
    private static final String KEY = "NdActivityAddresser";

    /**
     * Replaced with a new holder on every updateContent that finds an addresser.
     */
    private ActivityUserViewHolder userHolder;

    /**
     * Stays null for types that get no description binding, so bindPresenter checks it before
     * calling bindView.
     */
    private DescriptionBinder presenter;

    private NdActivityUserView userView;

    private NdActivityDescriptionPlusImageView descriptionView;

    private Button button;

    /**
     * Assigned only in loadAddresser. If the router holds no params it keeps its earlier value,
     * and on the first pass that means null.
     */
    private BaseAddresser addresser;

    public ActivityAddresserPlusContent(Context context) {
        super(context);
    }

    @Override
    protected void updateContent(boolean createViews, int requestId) {
        // Only the pass that creates views binds content. Later refresh passes return at once and
        // leave the existing bindings as they are.
        if (!createViews) {
            return;
        }

        this.loadAddresser();
        // When no addresser was handed over, all three bind steps are skipped. Each of them
        // dereferences the addresser.
        if (null == this.addresser) {
            return;
        }

        this.bindHolder();
        this.bindPresenter();
        this.bindButton();
    }

    private void bindHolder() {
        this.userHolder = new ActivityUserViewHolder(this.userView, this.addresser.getAddresser());
        this.userHolder.load();
    }

    /**
     * The type decides the cast: TYPE_ONE casts to ListAddresser, and the five odd codes cast to
     * CheckableAddresser. The concrete class must match the type, or the cast throws
     * ClassCastException.
     */
    private void bindPresenter() {
        switch (this.addresser.getType()) {
        // One player.
        case BaseAddresser.TYPE_ONE:
            // The icon id and checksum come from the list's only entry. With zero or several
            // entries, each getter returns null and setCheckSum does nothing.
            this.presenter = new DescriptionIconItem(this.descriptionView, new IconItem<ListAddresser>(
                    (ListAddresser) this.addresser) {

                @Override
                protected String getCheckSum() {
                    AddresserItem item = this.findSingleItem();
                    if (item != null) {
                        return item.getName();
                    }

                    return null;
                }

                @Override
                protected String getIconId() {
                    AddresserItem item = this.findSingleItem();
                    if (item != null) {
                        return item.getId();
                    }

                    return null;
                }

                @Override
                protected void setCheckSum(String checkSum) {
                    AddresserItem item = this.findSingleItem();
                    if (item != null) {
                        item.setName(checkSum);
                    }
                }

                @Override
                protected String getSubtitle() {
                    return addresser.getSubtitle();
                }

                @Override
                protected String getTitle() {
                    return addresser.getTitle();
                }

                // Returns the entry only when the list holds exactly one. For example, a two-user
                // list yields null here, yet bindButton still labels the button with the first
                // user.
                private AddresserItem findSingleItem() {
                    if (null == addresser) {
                        return null;
                    }

                    List<AddresserItem> items = ((ListAddresser) addresser).getAddressers();
                    if (items != null && items.size() == 1) {
                        return items.get(0);
                    }

                    return null;
                }

            });
            break;

        // Checkable list with icons.
        case BaseAddresser.TYPE_CODE_10001:
        case BaseAddresser.TYPE_CODE_10003:
        case BaseAddresser.TYPE_CODE_10005:
        case BaseAddresser.TYPE_CODE_10007:
        case BaseAddresser.TYPE_CODE_10009:
            // Same pattern as TYPE_ONE, but it uses PlusDescriptionIconItem and reads the
            // CheckableAddresser's items instead of its addressers.
            this.presenter = new PlusDescriptionIconItem(this.descriptionView, new IconItem<CheckableAddresser>(
                    (CheckableAddresser) this.addresser) {

                @Override
                protected String getCheckSum() {
                    CheckableAddresserItem item = this.findCheckableItem();
                    if (item != null) {
                        return item.getName();
                    }

                    return null;
                }

                @Override
                protected String getIconId() {
                    CheckableAddresserItem item = this.findCheckableItem();
                    if (item != null) {
                        return item.getId();
                    }

                    return null;
                }

                @Override
                protected void setCheckSum(String checkSum) {
                    CheckableAddresserItem item = this.findCheckableItem();
                    if (item != null) {
                        item.setName(checkSum);
                    }
                }

                @Override
                protected String getSubtitle() {
                    return addresser.getSubtitle();
                }

                @Override
                protected String getTitle() {
                    return addresser.getTitle();
                }

                // As with findSingleItem, a null list or any size other than one gives null.
                private CheckableAddresserItem findCheckableItem() {
                    if (null == addresser) {
                        return null;
                    }

                    List<CheckableAddresserItem> items = ((CheckableAddresser) addresser).getItems();
                    if (items != null && items.size() == 1) {
                        return items.get(0);
                    }

                    return null;
                }

            });
            break;

        // For any other type no presenter is created, so nothing is bound to the description.
        default:
            break;
        }

        // The default case leaves no new presenter, so bindView runs only for the types handled
        // above.
        if (this.presenter != null) {
            this.presenter.bindView();
        }
    }

    /**
     * The label is built from a type-specific format string and the first item's number. Unlike
     * the presenter, the first entry is used whenever at least one exists. For example, three
     * users label the button with the first user's number, and a click opens a chat with that
     * user's id.
     */
    private void bindButton() {
        switch (this.addresser.getType()) {
        // One user.
        case BaseAddresser.TYPE_ONE:
            String formatString = super.getContext().getString(ResourceIds.StringIds.chatButtonFormat);
            List<AddresserItem> addressers = ((ListAddresser) this.addresser).getAddressers();
            if (addressers != null && addressers.size() >= 1) {
                final AddresserItem item = addressers.get(0);
                // The format string is expected to take the number as its single argument.
                this.button.setText(String.format(formatString, item.getNumber()));

                this.button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        FriendChatOpener.openChatWith(item.getId());
                    }

                });
            } else {
                // With an empty or null list the button is hidden. INVISIBLE keeps its layout
                // space, unlike GONE.
                this.button.setVisibility(View.INVISIBLE);
            }

            break;

        // Checkable list with icons.
        case BaseAddresser.TYPE_CODE_10001:
        case BaseAddresser.TYPE_CODE_10003:
        case BaseAddresser.TYPE_CODE_10005:
        case BaseAddresser.TYPE_CODE_10007:
        case BaseAddresser.TYPE_CODE_10009:
            // formatString was declared in the TYPE_ONE case but shares the switch block's scope,
            // so it is assigned here without a type.
            formatString = super.getContext().getString(ResourceIds.StringIds.gameButtonFormat);
            List<CheckableAddresserItem> checkableItems = ((CheckableAddresser) this.addresser).getItems();
            if (checkableItems != null && checkableItems.size() >= 1) {
                final CheckableAddresserItem item = checkableItems.get(0);
                this.button.setText(String.format(formatString, item.getNumber()));
                // A disabled item still shows its label, but the button is disabled and gets no
                // click listener.
                if (item.isEnabled()) {
                    this.button.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            UserProfileLauncher.showGameMainViewById(item.getId());
                        }

                    });
                } else {
                    this.button.setEnabled(false);
                }
            } else {
                this.button.setVisibility(View.INVISIBLE);
            }

            break;

        default:
            // Any other type has no action, so the button is hidden.
            this.button.setVisibility(View.INVISIBLE);
            break;
        }
    }

    @Override
    protected void setupView() {
        Context context = super.getContext();

        // Frame flags: the page refreshes and takes focus, shows the activity title as its
        // secondary title with no main title or title click, allows back and does not scroll.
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
        // Inflated with no parent; the framework attaches the returned view.
        return inflater.inflate(ResourceIds.Layout.activityAddresserPlus, null);
    }

    @Override
    protected void bindView(View contentView) {
        // The casts rely on the inflated layout holding these ids with these widget types.
        this.userView = (NdActivityUserView) findViewById(ResourceIds.Id.activityUserView);
        this.descriptionView = (NdActivityDescriptionPlusImageView) findViewById(ResourceIds.Id.activityDescriptionPlus);
        this.button = (Button) findViewById(ResourceIds.Id.activityActionButton);
    }

    private void loadAddresser() {
        // The params are read and then unregistered under the same id 3017 that open uses, so they
        // are consumed once. A second call finds nothing and leaves addresser unchanged.
        ContentParams contentParams = ActivityRouter.getCallback(3017);
        if (contentParams != null) {
            this.addresser = (BaseAddresser) contentParams.getExtra(ActivityAddresserPlusContent.KEY);
        }

        ActivityRouter.unregisterCallbackById(3017);
    }

    /**
     * Registers the addresser under id 3017 before popping category 123. The content created for
     * that category reads it back in loadAddresser.
     */
    public static void open(BaseAddresser addresser) {
        ContentParams params = new ContentParams(3017);
        params.putExtra(ActivityAddresserPlusContent.KEY, addresser);
        ActivityRouter.popCategory(123, params);
    }

}
