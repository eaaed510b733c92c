/*
 * Shows the saved accounts in a list and lets the user switch to one, delete one, or use the login
 * button to clear ActivityRouter's history. AccountAdapter rebuilds its AccountItem list from
 * AccountStore and marks as selected the entry whose name equals ServiceClient's current account
 * name. getView keeps one AccountItemHolder per row view in the view's tag and rebinds it whenever
 * the list asks for that row. Holder clicks expand a row and collapse the others, log in with a
 * stored sign or fall back to the platform login flow, or delete the account on the server and
 * then locally. Each network call registers its callback through replaceListener under a slot id
 * (4, 5 or LOGIN_TYPE), between setLoading(false) and setLoading(true), and the callback turns
 * loading off again.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.entry.NdLoginConfig;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.ArrayList;
import java.util.Vector;

/**
 * @Description 切换帐号
 */
public class AccountSwitchPage extends NdFrameInnerContent implements android.view.View.OnClickListener {

    /**
     * Opens this page through ActivityRouter with category id 1015 and no parameters.
     */
    public static void openAccountPage() {
        ActivityRouter.popCategory(1015, null);
    }

    /**
     * Row view holder, created once per inflated row and kept as the row's tag; bind points it at
     * another AccountItem while reusing the same views and animation objects.
     */
    class AccountItemHolder implements View.OnClickListener {
        AccountItem accountItem;
        TextView nameText;
        View deleteButton, loginButton, expandedPanel, itemContainer;
        private RotateAnimation expandAnim, collapseAnim;
        private TranslateAnimation slideInAnim, slideOutAnim;
        /**
         * Global login-process listener captured in login(), so the login callbacks can put it
         * back once the platform flow finishes.
         */
        NdMiscCallbackListener.OnLoginProcessListener savedLoginListener;

        public AccountItemHolder(View root) {
            itemContainer = root.findViewById(ResourceIds.Id.account_item_container);
            itemContainer.setOnClickListener(this);

            nameText = (TextView) root.findViewById(ResourceIds.Id.account_name);

            deleteButton = root.findViewById(ResourceIds.Id.account_delete);
            deleteButton.setOnClickListener(this);

            loginButton = root.findViewById(ResourceIds.Id.account_login);
            loginButton.setOnClickListener(this);

            expandedPanel = root.findViewById(ResourceIds.Id.account_expanded_panel);

            initAnimations();
        }

        /**
         * The four animations are built once per holder; expand and collapse clear and restart
         * them instead of creating new ones.
         */
        protected void initAnimations() {
            // Turns the container 90 degrees about its own centre over 250 ms; setFillAfter keeps
            // the end angle, so an expanded row stays turned after the animation ends, and
            // collapseAnim turns it back to 0.
            expandAnim = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            expandAnim.setInterpolator(new LinearInterpolator());
            expandAnim.setDuration(250);
            expandAnim.setFillAfter(true);

            collapseAnim = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            collapseAnim.setInterpolator(new LinearInterpolator());
            collapseAnim.setDuration(250);
            collapseAnim.setFillAfter(true);

            // Slides the delete button in from one full width to its right (x from +1.0 to 0 of
            // its own width) over 250 ms; slideOutAnim runs the reverse, and neither sets
            // fillAfter.
            slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +1.0f,
                    Animation.RELATIVE_TO_SELF, +0.0f,
                    Animation.RELATIVE_TO_SELF, +0.0f,
                    Animation.RELATIVE_TO_SELF, +0.0f);
            slideInAnim.setInterpolator(new LinearInterpolator());
            slideInAnim.setDuration(250);

            slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +0.0f,
                    Animation.RELATIVE_TO_SELF, +1.0f,
                    Animation.RELATIVE_TO_SELF, +0.0f,
                    Animation.RELATIVE_TO_SELF, +0.0f);
            slideOutAnim.setInterpolator(new LinearInterpolator());
            slideOutAnim.setDuration(250);
        }

        /**
         * Applies the item's state and the editing flag to the reused views: while editing, the
         * current account's container is INVISIBLE and every other container VISIBLE, and outside
         * editing the container is GONE; expandedPanel is shown only for the current account.
         */
        public void bind(AccountItem item, boolean editing) {
            accountItem = item;

            boolean selected = item.isSelected();
            itemContainer.setVisibility(editing ? (selected ? View.INVISIBLE : View.VISIBLE) : View.GONE);

            // Delete is shown only while editing and for an expanded item; the current-account
            // check further down can still hide it.
            int tempVis = View.VISIBLE;
            if (editing) {
                tempVis = (item.isExpanded() ? View.VISIBLE : View.INVISIBLE);
            } else {
                tempVis = View.INVISIBLE;
            }
            deleteButton.setVisibility(tempVis);

            // Clears any animation left from the previous item bound to this reused row; an
            // expanded item gets expandAnim attached again with setAnimation, not started with
            // startAnimation.
            itemContainer.clearAnimation();
            if (item.isExpanded())
                itemContainer.setAnimation(expandAnim);
            nameText.setText(item.getName());

            // The current account can be neither deleted nor logged in again
            deleteButton.setVisibility(selected ? View.INVISIBLE : deleteButton.getVisibility());

            deleteButton.clearAnimation();
            // Two steps: editing hides login, and the current account then hides it in any mode.
            // Example: editing false and selected true gives VISIBLE, then INVISIBLE.
            loginButton.setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
            loginButton.setVisibility(selected ? View.INVISIBLE : loginButton.getVisibility());

            expandedPanel.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        /**
         * Dispatches by view identity; only the three views given this holder as listener in the
         * constructor can arrive here.
         */
        public void onClick(View v) {
            if (v == itemContainer)
                toggleExpand();
            else if (v == loginButton)
                login();
            else if (v == deleteButton)
                delete();
        }

        /**
         * Chooses a path by whether AccountStore holds a non-empty sign for this name. Without
         * one, PlatformFacade.login runs the platform login flow. With one, an auto-login goes
         * through ServiceClient, and on failure the same platform flow runs. In both platform
         * paths result 0 finishes the hosting Activity and any other code reloads the list.
         */
        public void login() {
            // Taken before any login call, because both platform callbacks hand this value to
            // setOnLoginProcessListener when they finish.
            savedLoginListener = NdMiscCallbackListener.mOnLoginProcessListener;

            String name = accountItem.getName();
            Context context = getContext();
            AccountRecord record = AccountStore.getInstance(context).getRecord(name);
            // No record gives a null sign, which sends the request down the platform login path.
            String sign = null == record ? null : record.getSign();

            if (null == sign || TextUtils.isEmpty(sign)) {

                // No saved sign: go through the usual login step
                PlatformFacade.getInstance().login(getContext(), true, accountItem.getName(),
                        new NdMiscCallbackListener.OnLoginProcessListener() {
                            public void finishLoginProcess(int resultCode) {
                                // Restore the saved login listener
                                NdMiscCallbackListener.setOnLoginProcessListener(savedLoginListener);
                                // Every result code is passed to VirtualPayState.addPending with 1
                                // before the branch, on success and on failure alike.
                                VirtualPayState.addPending(1, resultCode);

                                // 0 means success: the hosting Activity is closed, and the cast
                                // requires the page's context to be an Activity.
                                if (0 == resultCode) {
                                    ((Activity) getContext()).finish();
                                } else if (null != accountAdapter) {
                                    // On failure the list is rebuilt from the store;
                                    // accountAdapter stays null until bindView has run.
                                    accountAdapter.reload(true);
                                }
                            }
                        }
                );
                return;
            } else {
                // Reject duplicated request
                if (null != getListener(4))
                    return;

                // Auto-login callback: it first frees slot 4 and stops the loading indicator, so a
                // later tap is no longer rejected by the getListener(4) check. Result 0 resets
                // SessionState2, passes 0 to VirtualPayState and returns to the host through
                // resumeHost. Any other code retries through PlatformFacade.login, handled as on
                // the no-sign path.
                NdCallbackListener listener = new NdCallbackListener<Object>() {
                    public void callback(int what, Object data) {
                        removeListeners(4);
                        setLoading(false);

                        if (0 == what) {
                            SessionState2.getInstance().reset();

                            VirtualPayState.addPending(1, what);

                            ActivityRouter.resumeHost();
                        } else {
                            PlatformFacade.getInstance().login(getContext(), true, accountItem.getName(),
                                    new NdMiscCallbackListener.OnLoginProcessListener() {
                                        public void finishLoginProcess(int resultCode) {
                                            // Restore the saved login listener
                                            NdMiscCallbackListener.setOnLoginProcessListener(savedLoginListener);
                                            VirtualPayState.addPending(1, resultCode);

                                            if (0 == resultCode) {
                                                ((Activity) getContext()).finish();
                                            } else if (null != accountAdapter) {
                                                accountAdapter.reload(true);
                                            }
                                        }
                                    }
                            );
                        }
                    }
                };

                // Same order as in delete and reloadAccounts: loading off, callback registered
                // under slot 4 (the value of AUTO_LOGIN_TYPE, and the slot checked above), then
                // loading on.
                setLoading(false);
                replaceListener(4, listener, true);
                setLoading(true);

                NdLoginConfig config = new NdLoginConfig();
                config.setAutoLogin(true);
                config.setSavePassword(true);
                // record is non-null here, since a null record yields a null sign and takes the
                // first branch.
                config.setPassword(record.getSign());
                config.setUserName(record.getName());

                ServiceClient.getInstance().loginWithConfig(config, getContext(), listener, NdMiscCallbackListener.mOnLoginProcessListener);

            }

        }

        /**
         * The server delete is sent first; the store and the list change only when DeleteCallback
         * gets result 0. The callback goes into slot 5, the value of DELETE_TYPE.
         */
        public void delete() {
            String name = accountItem.getName();

            DeleteCallback listener = new DeleteCallback(name);

            setLoading(false);
            replaceListener(5, listener, true);
            setLoading(true);

            ServiceClient.getInstance().deleteAccount(name, getContext(), listener);
        }

        /**
         * Keeps at most one item expanded: other visible rows collapse with animation,
         * clearSelection then resets every item's flag without redrawing, and only this row is
         * expanded again.
         */
        public void toggleExpand() {
            if (accountItem.isExpanded()) {
                collapse();
            } else {
                // Collapse other items
                int count = accountList.getChildCount();
                for (int i = 0; i < count; i++) {
                    // Only rows attached to the ListView are walked; items of rows off screen are
                    // reset by the clearSelection call below, and children whose tag is not a
                    // holder are skipped.
                    Object holder = accountList.getChildAt(i).getTag();
                    if (holder == this || !(holder instanceof AccountItemHolder))
                        continue;
                    AccountItemHolder item = (AccountItemHolder) holder;
                    if (item.accountItem.isExpanded())
                        item.collapse();
                }

                accountAdapter.clearSelection();

                expand();
            }

        }

        /**
         * Changes the views directly with animation instead of through notifyDataSetChanged, then
         * stores the state in the item so that a later bind restores it.
         */
        public void expand() {
            itemContainer.clearAnimation();
            itemContainer.startAnimation(expandAnim);
            deleteButton.setVisibility(View.VISIBLE);

            deleteButton.clearAnimation();
            deleteButton.startAnimation(slideInAnim);

            accountItem.setExpanded(true);
        }

        /**
         * Reverses expand: the container turns back, the delete button slides out and is set
         * INVISIBLE, and the item is marked collapsed.
         */
        public void collapse() {
            itemContainer.clearAnimation();
            itemContainer.startAnimation(collapseAnim);

            deleteButton.clearAnimation();
            deleteButton.startAnimation(slideOutAnim);
            deleteButton.setVisibility(View.INVISIBLE);

            accountItem.setExpanded(false);
        }
    }

    /** 删除用户返回处理类 */
    class DeleteCallback extends NdCallbackListener<Object> {

        /**
         * Name captured when delete starts, so the result removes the right entry even if the
         * holder has been bound to another item in the meantime.
         */
        private String accountName;

        public DeleteCallback(String name) {
            accountName = name;
        }

        /**
         * Result 0 removes the name from AccountStore and from the list; any other code shows an
         * error toast and leaves both unchanged.
         */
        @Override
        public void callback(int what, Object data) {
            setLoading(false);

            if (0 == what) {
                accountAdapter.removeAccount(accountName);
            } else {
                ToastHelper.showErrorToast(this, getContext(), what);
            }
        }
    }

    /**
     * 用户列表适配器
     */
    class AccountAdapter extends BaseAdapter {
        /**
         * Passed to AccountStore.loadAccountNames on each reload.
         */
        private static final int MAX_ITEMS = 10;
        /**
         * Initial capacity 11 (MAX_ITEMS + 1); a Vector still grows if more names arrive.
         */
        private Vector<AccountItem> items = new Vector<AccountItem>(MAX_ITEMS + 1);
        /**
         * Set by the edit button and handed to every bind call, where it switches the row's
         * visibility rules.
         */
        private boolean editing;

        /**
         * Rebuilds items from scratch, so every expanded flag is lost. A null or empty current
         * account name becomes "" before it is passed to AccountStore and compared with each name.
         */
        public void reload(boolean notify) {
            items.clear();

            String currentName = ServiceClient.getInstance().getCurrentAccountName();
            if (TextUtils.isEmpty(currentName)) {
                currentName = "";
            }

            ArrayList<String> names = AccountStore.loadAccountNames(getContext(), currentName, true, MAX_ITEMS);
            for (String name : names) {
                items.add(new AccountItem(name, name.equals(currentName)));
            }

            if (notify)
                notifyDataSetChanged();
        }

        /**
         * Removes the name from the persistent store first, then the first matching list entry; a
         * name not found in the list is still removed from the store, and the list redraws
         * unchanged.
         */
        public void removeAccount(String name) {
            AccountStore.removeAccount(getContext(), name, true);
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i).getName().equals(name)) {
                    items.remove(i);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Switching mode collapses every item and redraws, so each visible row is bound again
         * under the new visibility rules.
         */
        public void setEditing(boolean editing) {
            this.editing = editing;
            clearSelection();
            notifyDataSetChanged();
        }

        public boolean isEditing() {
            return editing;
        }

        /**
         * Same effect on the data as expanding in toggleExpand, but without animation: all items
         * collapse, this one expands, and the list is rebound.
         */
        public void selectItem(AccountItem item) {
            clearSelection();
            item.setExpanded(true);
            notifyDataSetChanged();
        }

        /**
         * Only resets the flags; the caller decides whether to redraw, and toggleExpand does not.
         */
        private void clearSelection() {
            for (AccountItem item : items) {
                item.setExpanded(false);
            }
        }

        public int getCount() {
            return items.size();
        }

        public AccountItem getItemAt(int index) {
            return items.get(index);
        }

        public Object getItem(int position) {
            return getItemAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given; the holder is created once per view and kept in
         * its tag, which toggleExpand also reads to find the holders of visible rows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (null == v) {
                v = View.inflate(getContext(), ResourceIds.Layout.account_switch_item, null);
            }

            if (null == v.getTag()) {
                v.setTag(new AccountItemHolder(v));
            }

            AccountItemHolder holder = (AccountItemHolder) v.getTag();
            holder.bind(getItemAt(position), editing);

            return v;
        }
    }

    /** 用户项 */
    class AccountItem {
        /**
         * 是否选择，当前登录帐号为已选择
         */
        private boolean selected;
        /**
         * 帐号名称
         */
        private String name;
        /**
         * 是否扩展（选中）
         */
        private boolean expanded;

        /**
         * expanded always starts false, so each reload shows every row collapsed.
         */
        public AccountItem(String name, boolean selected) {
            this.name = name;
            this.selected = selected;
            this.expanded = false;
        }

        public boolean isSelected() {
            return selected;
        }

        public String getName() {
            return name;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    /**
     * Slot ids for replaceListener: LOGIN_TYPE is used for the account-list fetch, while the
     * holder code writes 4 and 5 as literals, the values of AUTO_LOGIN_TYPE and DELETE_TYPE.
     */
    private static final int
        LOGIN_TYPE = 1,
        AUTO_LOGIN_TYPE = 4,
        DELETE_TYPE = 5;

    private Button loginButton, editButton;
    private ListView accountList;
    private AccountAdapter accountAdapter;

    // CREATOR

    public AccountSwitchPage(Context context) {
        super(context);
    }

    // ABSTRACT

    @Override
    protected void setupView() {
        // Frame settings for this page: no title, no back navigation, no scrolling and no pending
        // refresh.
        refreshPending = false;
        focused = false;
        secondaryTitle = "";
        hasTitle = false;
        name = "";
        clickListener = null;
        allowBack = false;
        scrollable = false;
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(ResourceIds.Layout.account_switch_page, null);
    }

    @Override
    protected void bindView(View v) {
        // The adapter is created here, which is why updateContent and the login callbacks check
        // accountAdapter for null first.
        loginButton = (Button) v.findViewById(ResourceIds.Id.login_button);
        loginButton.setOnClickListener(this);

        editButton = (Button) v.findViewById(ResourceIds.Id.edit_button);
        editButton.setText(ResourceIds.StringIds.account_edit);
        editButton.setOnClickListener(this);

        accountList = (ListView) v.findViewById(ResourceIds.Id.account_list);
        accountAdapter = new AccountAdapter();
        accountList.setAdapter(accountAdapter);
    }

    @Override
    protected void updateContent(boolean setup, int trigger) {
        // On first setup the list is fetched from the server only when AccountStore has no cached
        // accounts. Every call then reloads from the store, so a running fetch is followed by a
        // second reload in its callback.
        if (setup) {
            if (!AccountStore.hasCachedAccounts())
                reloadAccounts();
        }
        if (null != accountAdapter)
            accountAdapter.reload(true);
    }

    // HANDLERS

    public void onClick(View v) {
        if (v == loginButton) {
            ActivityRouter.clearHistory((ContentParams) null);
        } else if (v == editButton) {
            // Flips the mode and reads it back to pick the label: account_edit_done while editing,
            // account_edit otherwise.
            boolean editing = accountAdapter.isEditing();
            accountAdapter.setEditing(!editing);
            editing = accountAdapter.isEditing();
            editButton.setText(editing ? ResourceIds.StringIds.account_edit_done : ResourceIds.StringIds.account_edit);
        }
    }

    // HELPERS

    private void reloadAccounts() {
        // Repeats the cache check so the method can be called on its own; with a cache it only
        // reloads the adapter.
        if (AccountStore.hasCachedAccounts()) {
            if (null != accountAdapter)
                accountAdapter.reload(true);
            return;
        }

        // Result 0 rebuilds the list from the store, now filled by the fetch; any other code shows
        // an error toast.
        NdCallbackListener listener = new NdCallbackListener() {
            public void callback(int what, Object data) {
                setLoading(false);

                if (0 == what) {
                    accountAdapter.reload(true);
                } else {
                    ToastHelper.showErrorToast(this, getContext(), what);
                }
            }
        };

        setLoading(false);
        replaceListener(LOGIN_TYPE, listener, true);
        setLoading(true);

        ServiceClient.getInstance().fetchAccountList(getContext(), listener);
    }

}
