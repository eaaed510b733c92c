/*
 * Binds a message list row to an ItemDataSource. bind fills the title, subtitle, content and icon
 * visibility from the model's safe getters, shades the row by position and starts an avatar load;
 * clear shows a placeholder. Both first destroy any pending icon callback, so a recycled row holds
 * at most one request. The avatar starts as the default image and is replaced only when the
 * service returns a bitmap, whose checksum is written back to the model.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;
import android.view.View;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.widget.NdMessageListItem;

public class ItemViewHolder<T> extends BaseHolder {
    protected NdMessageListItem itemView;
    protected ItemDataSource<T> model;
    protected NdCallbackListener<NdIcon> iconCallback;

    public ItemViewHolder(NdMessageListItem itemView, ItemDataSource<T> model) {
        super();
        this.itemView = itemView;
        this.model = model;
    }

    public void bind(T data) {
        cancelIconRequest();

        this.model.setItem(data);

        itemView.titleView.setText(this.model.getNickNameSafe());
        itemView.timeView.setText(this.model.getSubtitle());
        itemView.contentView.setText(this.model.getDisplayTextSafe());
        // iconView is separate from avatarView; INVISIBLE hides it but keeps its space in the row
        // layout.
        int visibility = this.model.shouldShowAvatar() ? View.VISIBLE
                : View.INVISIBLE;
        itemView.iconView.setVisibility(visibility);
        updateRowBackground();

        loadIcon(this.model.getUinSafe(), this.model.getCheckSumSafe());
    }

    private void updateRowBackground() {
        int position = getPosition();
        // Even positions, starting at 0, get the even background and odd positions the odd one, so
        // adjacent rows alternate. The position comes from the inherited getPosition.
        if (position % 2 == 0) {
            itemView.setBackgroundResource(R.drawable.list_item_bg_even);
        } else {
            itemView.setBackgroundResource(R.drawable.list_item_bg_odd);
        }

    }

    public void clear() {
        cancelIconRequest();

        this.model.setItem(null);
        itemView.titleView.setText(R.string.list_item_placeholder);
        itemView.timeView.setText("");
        itemView.contentView.setText("");
        itemView.iconView.setVisibility(View.INVISIBLE);
        updateRowBackground();

        showDefaultIcon();
    }

    protected void showDefaultIcon() {
        itemView.avatarView.setImageResource(R.drawable.default_avatar);
    }

    private void cancelIconRequest() {
        if (null != iconCallback) {
            iconCallback.destroy();
            iconCallback = null;
        }
    }

    protected void loadIcon(String uin, String checkSum) {
        showDefaultIcon();
        // Without a uin the default avatar stays and no request is made; a null checksum is sent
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
                    model.updateCheckSum(returnObj.getCheckSum());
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
