/*
 * Lists feedback menu entries fetched from ServiceClient and routes taps on them. Type 0 entries
 * open their value as a forum page, and other types save the selection through MenuListView.
 * loadMenu fetches asynchronously and stores the result in menuList, which both the adapter and
 * the item click handler index by position. updateNewFlag then relabels the negative button and
 * its background depending on whether the list reports new replies. The title button submits the
 * current list, opens the feedback list and sets refreshPending2, so the next content update
 * fetches the menu again.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.FeedbackMenuList;
import com.nd.commplatform.entry.MenuItemInfo;
import com.nd.commplatform.gc.activity.ForumActivity;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class FeedbackMenuPage extends NdFrameInnerContent
        implements View.OnClickListener {
    private View contactButton;
    private ListView menuListView;
    private HolderListAdapter menuAdapter;
    private FeedbackMenuList menuList;
    /**
     * Set by the title button and read by updateContent, which reloads the menu once and then
     * clears it.
     */
    private boolean refreshPending2;

    public FeedbackMenuPage(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(AppResources.Layout.feedbackMenu, null, false);
    }

    @Override
    protected void setupView() {
        refreshPending = true;
        focused = true;
        secondaryTitle = getContext().getString(AppResources.StringIds.feedbackMenuTitle);
        hasTitle = true;
        name = getContext().getString(AppResources.StringIds.feedbackListButton);
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before leaving the page, so the menu is fetched again when this
                // page next gets a content update.
                refreshPending2 = true;

                if (menuList != null) {
                    ServiceClient.getInstance().submitMenuList(getContext(), menuList);
                }
                FeedbackListView.openPage();

                ToolbarNotifier.sendNotify(getContext(), 2);
            }
        };
        allowBack = false;
        scrollable = false;
    }

    @Override
    protected void bindView(View view) {
        contactButton = findViewById(AppResources.Id.feedbackContact);
        contactButton.setOnClickListener(this);

        menuListView = (ListView) findViewById(AppResources.Id.feedbackMenuList);
        menuAdapter = new HolderListAdapter<MenuHolder>(super.getContext(), AppResources.Layout.feedbackMenuItem) {

            @Override
            public MenuHolder createHolder(View src) {
                MenuHolder tag = new MenuHolder();
                tag.label = (TextView) src.findViewById(AppResources.Id.feedbackMenuItemName);
                return tag;
            }

            @Override
            public void bindHolder(MenuHolder tag, final int position) {
                // Relies on loadMenu having stored menuList and set the adapter count from its
                // size before any row is bound.
                MenuItemInfo item = (MenuItemInfo) menuList.getMenuList().get(position);
                tag.label.setText(item.getMenuName());
            }
        };
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                MenuItemInfo item = (MenuItemInfo) menuList.getMenuList().get(position);

                // type 0 opens the value as a forum page
                if (item.getMenuType() == 0) {
                    ForumActivity.openWithUrl(getContext(), item.getMenuValue());
                } else {
                    MenuListView.saveMenuSelection(item.getMenuValue()
                            , item.getMenuName());
                }
            }
        });
    }

    @Override
    protected void updateContent(boolean create, int bottomPosition) {
        // Both create and a pending title-button refresh go through this single branch, so a
        // create with the flag set still loads only once.
        if (create || refreshPending2) {
            loadMenu();
            if (refreshPending2) {
                refreshPending2 = false;
            }
        }
        // Returning with bottom position 5007 submits the current list and fetches it again. If
        // refreshPending2 was also set, both branches run and loadMenu is called twice.
        if (!create && bottomPosition == 5007) {
            if (menuList != null) {
                ServiceClient.getInstance().submitMenuList(getContext(), menuList);
            }
            loadMenu();
        }
        // This only redraws the rows already bound; the fetched list arrives later, through the
        // listener in loadMenu.
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == contactButton) {
            FeedbackView.openMyFeedback();
        }
    }

    public class MenuHolder {
        public TextView label;
    }

    /**
     * Shows loading, then fetches the menu. On code 0 with a result, it replaces menuList, sizes
     * the adapter to the entries and refreshes the new-reply flag; on any other code it shows an
     * error toast. A result whose entry list is null still replaces menuList and updates the flag,
     * but it leaves the adapter count unchanged.
     */
    private void loadMenu() {
        setLoading(true);

        NdCallbackListener listener = new NdCallbackListener() {
            public void onResult(int code, FeedbackMenuList result) {
                setLoading(false);
                if (code == 0) {
                    if (result != null) {
                        menuList = result;
                        if (menuList.getMenuList() != null){
                            menuAdapter.setCount(menuList.getMenuList().size());
                            menuAdapter.notifyDataSetChanged();
                        }
                        updateNewFlag();
                    }
                } else {
                    ToastHelper.showErrorToast(this, getContext(), code);
                }
            }

            @Override
            public void callback(int code, Object result) {
                this.onResult(code, (FeedbackMenuList) result);
            }
        };

        addListener(listener);

        ServiceClient.getInstance().fetchMenuList(super.getContext(), listener);
    }

    /**
     * Both branches rewrite name and the negative button background, then call notifyFinished.
     * Only the new-reply case also shows a toast.
     */
    private void updateNewFlag() {
        if (menuList != null && menuList.isHasNew()) {
            name = getContext().getString(AppResources.StringIds.feedbackListButtonNew);

            getNegativeButton().setBackgroundResource(AppResources.DrawableIds.feedbackButtonNewBackground);

            ToastHelper.showToastByResId(getContext(), AppResources.StringIds.feedbackNewReply);

            notifyFinished();
        } else {
            name = getContext().getString(AppResources.StringIds.feedbackListButton);

            getNegativeButton().setBackgroundResource(AppResources.DrawableIds.feedbackButtonBackground);

            notifyFinished();
        }
    }

    public static void clearNotice() {
        ActivityRouter.popCategory(5004, null);
    }

    /**
     * Starts category 5004 with request code -1 and no params; clearNotice pops the same category
     * with null params.
     */
    public static void openMenu(Context context) {
        ActivityRouter.startViewWithCallback(context, -1,
                5004, null);
    }
}
