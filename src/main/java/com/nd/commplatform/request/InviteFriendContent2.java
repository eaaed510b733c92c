/*
 * Shows an editable invite message and sends it to a list of friends chosen elsewhere.
 * openInviteFriends stores the chosen entries and a description under callback id 110 and pops
 * category 117. On restore, restoreState reads them back from the same id, and updateContent puts
 * the description into the text box. Pressing send collects each selected friend's uin, registers
 * a listener under key 0 and calls inviteFriends. That listener removes itself, then reports
 * success or the error status.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdFriendUserInfo;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendContent2 extends NdFrameInnerContent {

    private EditText contentEdit;
    private NdCallbackListener inviteListener;
    private String description;
    /**
     * Set only by restoreState from the callback extras; the send handler reads it to build the
     * uin list and, on success, to re-enable each entry.
     */
    private List<FriendEntry2<NdFriendUserInfo>> selectedFriends;

    public InviteFriendContent2(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(ResourceIds.Layout.inviteEdit, null);
    }

    @Override
    protected void bindView(View contentView) {
        this.contentEdit = (EditText) findViewById(ResourceIds.Id.inviteContent);
        // The layout hint is cleared and the message capped at 300 characters; the starting text
        // comes from a format string filled with the current user's display name.
        this.contentEdit.setHint(null);
        this.contentEdit
                .setFilters(new InputFilter[] { new InputFilter.LengthFilter(300) });
        contentEdit.setText(getContext().getString(
                ResourceIds.StringIds.inviteMessageFormat,
                ServiceClient.getInstance().getDisplayName()));
    }

    @Override
    protected void updateContent(boolean restore, int flags) {
        // restoreState runs first so description is loaded before it can replace the default
        // message; a null description keeps the text set in bindView.
        if (restore) {
            restoreState();
        }
        if (restore) {
            if (null != description) {
                contentEdit.setText(description);
            }
        }
    }

    @Override
    protected void setupView() {
        refreshPending = true;
        focused = true;
        secondaryTitle = getContext()
                .getString(ResourceIds.StringIds.inviteFriendTitle);
        hasTitle = true;
        name = getContext().getString(
                ResourceIds.StringIds.send);
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button is disabled and loading shown before the request so a second tap
                // cannot start another send; the listener undoes both when the result arrives.
                v.setEnabled(false);
                setLoading(true);
                String msg = contentEdit.getText().toString();

                inviteListener = new NdCallbackListener() {
                    @Override
                    public void callback(final int status, final Object ext) {
                        // Drops the listener that putListener stored under key 0 before the result
                        // is handled.
                        removeListeners(0);

                        // Status 0 is success: each selected entry is re-enabled and the router
                        // history cleared; any other status is shown as an error toast.
                        if (status == 0) {
                            ToastHelper.showToastByResId(getContext(),
                                    ResourceIds.StringIds.inviteSuccess);

                            for (FriendEntry2 friendEntry : selectedFriends) {
                                friendEntry.setEnabled(true);
                            }
                            ActivityRouter.clearHistory((ContentParams) null);
                        } else {
                            ToastHelper.showErrorToast(this,
                                    getContext(), status);
                        }

                        v.setEnabled(true);
                        setLoading(false);
                    }
                };
                // Builds the uin list in selection order, e.g. two selected friends give a
                // two-element list; with none selected the handler returns before any request is
                // made.
                List<String> userList = new ArrayList<String>();

                for (FriendEntry2<NdFriendUserInfo> selected : selectedFriends) {
                    userList.add(selected.info.getBaseUserInfo().getUin());
                }
                if (userList.size() <= 0) {
                    return;
                }
                // The listener is stored under key 0 before the request so the callback's
                // removeListeners(0) finds it.
                putListener(0, inviteListener);
                ServiceClient.getInstance().inviteFriends(userList,
                        msg, getContext(), inviteListener);
            }
        };

        allowBack = false;
        scrollable = true;
    }

    /**
     * Callback id 110 and the two extra keys here must match what restoreState reads, or the
     * content restores with nothing selected.
     */
    public static void openInviteFriends(List<FriendEntry2<NdFriendUserInfo>> selected,
                                         String msg) {
        ContentParams callback = new ContentParams(110);
        callback.putExtra("ndInviteFriendUserInfo_list", selected);
        callback.putExtra("inviteDesc", msg);
        ActivityRouter.popCategory(117, callback);
    }

    // Reads the selection handed over through callback slot 110, then frees the slot.
    private void restoreState() {
        ContentParams callback = ActivityRouter
                .getCallback(110);
        if (null != callback) {
            selectedFriends = (List<FriendEntry2<NdFriendUserInfo>>) callback
                    .getExtra("ndInviteFriendUserInfo_list");
            description = (String) callback.getExtra("inviteDesc");
        }
        ActivityRouter
                .unregisterCallbackById(110);
    }

}
