/*
 * Fills an NdActivityUserView for one AddresserItem. load shows the item's number at once and then
 * asks ServiceClient for the user's info. On success the callback stores the info, makes the view
 * clickable, fills the name and level, and only then requests the avatar, because loadIcon reads
 * the stored info's checksum. Clicking the view opens a chat with the item's id.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdUserInfo;
import com.nd.commplatform.uap.widget.NdActivityUserView;

/**
 * Binds an NdActivityUserView to the user info of an addresser.
 */
public class ActivityUserViewHolder implements View.OnClickListener {

    private static final String TAG = "NdActivityUserViewHolder";

    private NdActivityUserView userView;
    /**
     * Null until the user-info callback succeeds; loadIcon is called only from that callback,
     * after this is set.
     */
    private NdUserInfo userInfo;
    private AddresserItem addresser;

    public ActivityUserViewHolder(NdActivityUserView view, AddresserItem addresser) {
        this.userView = view;
        this.addresser = addresser;
    }

    /**
     * Loads the user information, then the icon.
     */
    public void load() {
        bindName();

        ServiceClient client = ServiceClient.getInstance();
        NdCallbackListener listener = new NdCallbackListener() {

            public void onUserInfo(int iError, NdUserInfo data) {
                // On failure the view keeps the number from bindName and gets no click handler and
                // no icon.
                if (null == data || iError != 0) {
                    Log.d(TAG, "get user info fail.");
                    return;
                }

                userInfo = data;
                userView.setOnClickListener(ActivityUserViewHolder.this);
                bindInfo();

                loadIcon();
            }

            @Override
            public void callback(int iError, Object data) {
                onUserInfo(iError, (NdUserInfo) data);
            }

        };

        client.fetchUserInfo(addresser.getId(), 5, userView.getContext(), listener);
    }

    private void bindName() {
        String name = addresser.getNumber();
        // When the item has no number, the name stays empty until bindInfo fills in the nickname.
        if (name != null) {
            userView.nameView.setText(name);
        }
    }

    /**
     * Opens a chat with the addresser.
     */
    private void openProfile() {
        FriendChatOpener.openChatWith(this.addresser.getId());
    }

    private void loadIcon() {
        ServiceClient client = ServiceClient.getInstance();
        NdCallbackListener listener = new NdCallbackListener() {

            public void onIcon(int iError, NdIcon data) {
                if (null == data) {
                    return;
                }

                Bitmap bitmap = data.getImg();
                // When a bitmap arrives, its checksum is copied into both userInfo and the item's
                // name field. Later reads of the item's getName, such as the presenters'
                // getCheckSum, then return that checksum.
                if (null != bitmap) {
                    userInfo.setCheckSum(data.getCheckSum());
                    addresser.setName(data.getCheckSum());
                    userView.avatarView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void callback(int iError, Object data) {
                onIcon(iError, (NdIcon) data);
            }

        };
        client.loadUserIcon(addresser.getId(), userInfo.getCheckSum(),
                DeviceUtil.getScreenLayoutType(userView.getContext()), userView.getContext(), listener);
    }

    /**
     * Binds profile information to the user view.
     */
    private void bindInfo() {
        // The nickname is used only when the item has no number, so a number already shown by
        // bindName is not overwritten.
        if (null == this.addresser.getNumber()) {
            this.userView.nameView.setText(userInfo.getNickName());
        }

        this.userView.levelView.setText(userInfo.getEmotion());
    }

    /**
     * Responds to click event of user view.
     */
    public void onClick(View view) {
        this.openProfile();
    }

}
