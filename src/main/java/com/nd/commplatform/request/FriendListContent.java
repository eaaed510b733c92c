/*
 * Shows a searchable friend list inside a frame content and opens a friend's profile when an entry
 * is clicked. Callers open it through requestFriendPage or requestFriendPageFrom, which register
 * ContentParams under id 3014 with two boolean extras. setupView reads those extras to decide
 * whether the title action is shown and whether the content is focused, then unregisters the
 * params. On the first update the panel's adapter is set up and a friend-list observer is
 * registered with ServiceClient to push new sections into the panel. The panel's load callbacks
 * keep the search box enabled only between a load finish and the next load start, and going
 * invisible with status 1 unregisters the observer and releases the panel.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nd.commplatform.friend.NdFriendSectionPanel;
import com.nd.commplatform.request.Res.Id;
import com.nd.commplatform.request.Res.Layout;
import com.nd.commplatform.request.Res.StringIds;
import com.nd.commplatform.request.Res.drawable;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

public class FriendListContent extends NdFrameInnerContent implements NdFriendSectionPanel.LoadListener, NdFrameInnerContent.OnInvisibleListener {

    private NdFriendSectionPanel friendPanel;
    /**
     * Created once in updateContent and unregistered in onInvisible; the same instance is passed
     * to both ServiceClient calls.
     */
    private FriendListObserver friendListListener;
    private EditText searchInput;

    /**
     * Extra keys in the id-3014 params: KEY_FIRST holds whether the title action is shown, and
     * KEY_SECOND holds whether the content is focused.
     */
    private static final String KEY_FIRST = "key-1";
    private static final String KEY_SECOND = "key-2";

    public FriendListContent(Context context) {
        super(context);
    }

    public FriendListContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void updateContent(boolean isFirstInitialization, int currentStatus) {
        if (isFirstInitialization) {
            // Search stays disabled until onLoadFinish fires, so the text watcher ignores anything
            // typed while the panel is still loading.
            searchInput.setEnabled(false);
            friendPanel.setupAdapter();

            friendListListener = new FriendListObserver() {
                @Override
                public void onFriendsChanged(List<FriendSection> list) {
                    // The observer receives a List but the panel takes an array, so the list is
                    // copied into an array of exactly its size.
                    FriendSection[] sections = new FriendSection[list.size()];
                    list.toArray(sections);
                    setFriends(sections);
                }
            };
            friendPanel.setLoadListener(this);
            ServiceClient.getInstance().registerFriendListObserver(friendListListener);
            setInvisibleListener(this);
        }

        // Runs on every update, not only the first, so returning to the list always drops focus
        // from the search box and hides the keyboard.
        searchInput.clearFocus();
        ActivityRouter.hideKeyboard();
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(Layout.friend_list, null, false);
    }

    @Override
    protected void bindView(View view) {
        searchInput = (EditText) view.findViewById(Id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changes made while the field is disabled (the panel is loading) are not
                // forwarded, so filtering only runs over loaded items.
                if (!searchInput.isEnabled()) {
                    return;
                }
                friendPanel.filter(s.toString());
            }
        });
        friendPanel = (NdFriendSectionPanel) findViewById(Id.friend_panel);
        friendPanel.setItemClickListener(new NdFriendSectionPanel.ItemClickListener() {

            @Override
            public void onItemClick(FriendSection friend) {
                ProfileContent.requestProfile(friend.getUin());
            }
        });
        setBackgroundResource(drawable.friend_list_background);
    }

    private void setFriends(FriendSection[] friends) {
        friendPanel.setItems(friends);
    }

    @Override
    protected void setupView() {
        // notifyLoading(false) reads KEY_FIRST without unregistering; readSearchFlag(true) must
        // come second because it unregisters id 3014 after reading KEY_SECOND. With no params the
        // action is shown and focus is false.
        boolean refresh = notifyLoading(false);
        boolean focused = readSearchFlag(true);
        Context context = super.getContext();

        this.refreshPending = true;
        this.focused = focused;
        this.secondaryTitle = context.getString(StringIds.friend_list_title);
        if (refresh) {
            hasTitle = true;
            name = context.getString(StringIds.friend_list_action);
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityRouter.popCategory(3001, null);
                }
            };
        } else {
            hasTitle = false;
        }
        allowBack = true;
        scrollable = false;
    }

    /**
     * Returns the KEY_FIRST extra from the id-3014 params, or true when either the params or the
     * extra is missing; it unregisters the params only when the argument is true.
     */
    private boolean notifyLoading(boolean isNotifyingLoading) {
        boolean showAction = true;
        ContentParams cp = ActivityRouter.getCallback(3014);
        
        if (null != cp) {
            Boolean refresh = (Boolean) cp.getExtra(KEY_FIRST);
            if (null != refresh) {
                showAction = refresh;
            }
            if (isNotifyingLoading) {
                ActivityRouter.unregisterCallbackById(3014);
            }
        }
        return showAction;
    }

    private boolean readSearchFlag(boolean isReadSearchFlag) {
        boolean searchFlag = false;
        ContentParams cp = ActivityRouter.getCallback(3014);

        if (null != cp) {
            Boolean flag = (Boolean) cp.getExtra(KEY_SECOND);
            if (null != flag) {
                searchFlag = flag;
            }
            if (isReadSearchFlag) {
                ActivityRouter.unregisterCallbackById(3014);
            }
        }
        return searchFlag;
    }

    public void onInvisible(int currentStatus) {
        // Only status 1 triggers cleanup; the null checks cover calls made before these fields
        // have been assigned.
        if (null != friendListListener && 1 == currentStatus) {
            ServiceClient.getInstance().unregisterFriendListObserver(friendListListener);
        }
        if (null != friendPanel && 1 == currentStatus) {
            friendPanel.release();
        }
    }

    /**
     * isNotify lands in KEY_FIRST (title action) and isSearch lands in KEY_SECOND (focus) before
     * popping category 2.
     */
    public static void requestFriendPage(boolean isSearch, boolean isNotify) {
        ContentParams params = new ContentParams(3014);
        params.putExtra(KEY_FIRST, isNotify);
        params.putExtra(KEY_SECOND, isSearch);
        ActivityRouter.popCategory(2, params);
    }

    /**
     * Starts a view from the given context with the same id-3014 params; it always shows the title
     * action and never focuses.
     */
    public static void requestFriendPageFrom(Context context) {
        ContentParams params = new ContentParams(3014);
        params.putExtra(KEY_FIRST, true);
        params.putExtra(KEY_SECOND, false);
        ActivityRouter.startViewWithCallback(context, 1, 2, params);
    }

    @Override
    public void onLoadFinish() {
        searchInput.setEnabled(true);
    }

    @Override
    public void onLoadStart() {
        searchInput.setEnabled(false);
    }

}
