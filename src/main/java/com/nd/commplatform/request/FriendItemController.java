/*
 * Binds one friend row to a FriendItemModel: bind shows the display name and emotion text and
 * starts an avatar load, while clear shows a placeholder. Both first destroy any pending icon
 * callback, so a recycled row keeps at most one icon request. loadIcon shows the default avatar at
 * once and asks the service for the icon using the cached checksum and the screen layout type.
 * When a bitmap comes back, it stores the new checksum in the model and shows the image.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.widget.NdPayFriendListItem;

public class FriendItemController extends BaseHolder {
    private NdPayFriendListItem itemView;
    private FriendItemModel model;
    protected NdCallbackListener<NdIcon> iconCallback;

    public FriendItemController(NdPayFriendListItem itemView, FriendItemModel model) {
        this.itemView = itemView;
        this.model = model;
    }

    public void bind(FriendSection user) {
        cancelIconRequest();

        this.model.setUser(user);

        itemView.nameView.setText(model.getDisplayName());
        itemView.descView.setText(model.getEmotion());
        loadIcon(this.model.getUin(), this.model.getCheckSum());
    }

    public void clear() {
        cancelIconRequest();
        this.model.setUser(null);
        itemView.nameView.setText(R.string.list_item_placeholder);
        itemView.descView.setText("");
        showDefaultIcon();
    }

    private void cancelIconRequest() {
        if (null != iconCallback) {
            iconCallback.destroy();
            iconCallback = null;
        }
    }

    protected void showDefaultIcon() {
        itemView.avatarView.setImageResource(R.drawable.default_avatar);
    }

    protected void loadIcon(String uin, String checkSum) {
        showDefaultIcon();
        // Without a uin no request is sent and the default avatar stays; a null checksum is sent
        // as an empty string.
        if (null == uin) {
            return;
        }
        if (null == checkSum) {
            checkSum = "";
        }
        ServiceClient s = ServiceClient
                .getInstance();

        iconCallback = new NdCallbackListener<NdIcon>(){
            @Override
            public void callback(int result, NdIcon returnObj){
                if (null == returnObj) {
                    return;
                }
                Bitmap icon = returnObj.getImg();
                if (null != icon) {
                    model.setCheckSum(returnObj.getCheckSum());
                    itemView.avatarView.setImageBitmap(icon);
                }
            }
        };
        int screenLayoutType = DeviceUtil
                .getScreenLayoutType(itemView.getContext());
        s.getUserIcon(uin, checkSum, screenLayoutType, this.itemView.getContext(),
                iconCallback);
    }
}
