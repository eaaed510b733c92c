/*
 * Binds a data item to an NdUserListItem row: the name and description texts, a badge image, and
 * an avatar. The avatar starts as the default drawable and is replaced when ServiceClient returns
 * an icon bitmap. The DataItem model holds the current item and supplies the safe getters and
 * checksum updates. The holder tracks one icon callback at a time, and rebinding or clearing
 * destroys the previous callback before anything else changes.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.widget.NdUserListItem;

public class UserListItemHolder<T> extends BaseHolder {

	protected NdUserListItem itemView;

	protected NdCallbackListener<NdIcon> iconCallback;

	protected DataItem<T> model = null;

	public UserListItemHolder(NdUserListItem itemView, DataItem<T> model) {
		super();
		this.model = model;
		this.itemView = itemView;
	}

	public void bind(T data) {
		this.bindData(data, true);
	}

	public T getItem() {
		return model != null ? model.getItem() : null;
	}

	/**
	 * The old icon callback is destroyed before setItem changes the model. showAvatar only toggles
	 * the badge image, not the avatar itself.
	 */
	public void bindData(T data, boolean showAvatar) {
		cancelIconLoad();

		model.setItem(data);
		itemView.nameView.setText(model.getNickNameSafe());
		itemView.descriptionView.setText(model.getDisplayTextSafe());
		setIconVisible(showAvatar);
		loadIcon(model.getUinSafe(), model.getCheckSumSafe());
	}

	public void setTitle(String title) {
		itemView.nameView.setText(title);
	}

	public void clear() {
		cancelIconLoad();
		model.setItem(null);

		itemView.nameView.setText(ResourceIds.StringIds.empty_user_name);
		itemView.descriptionView.setText("");
		itemView.badgeView.setImageDrawable(null);
		showDefaultIcon();
	}

	private void cancelIconLoad() {
		if (iconCallback != null) {
			iconCallback.destroy();
			iconCallback = null;
		}
	}

	protected void showDefaultIcon() {
		itemView.avatarView.setImageResource(ResourceIds.DrawableIds.default_avatar);
	}

	protected void setIconVisible(boolean visible) {
		if (visible) {
			itemView.badgeView.setImageResource(ResourceIds.DrawableIds.badge);
		} else {
			itemView.badgeView.setImageDrawable(null);
		}
	}

	/**
	 * The default avatar is shown first. A null url stops there with no request, and a null
	 * checksum is sent as an empty string.
	 */
	protected void loadIcon(String url, String checksum) {
		showDefaultIcon();
		if (null == url) {
			return;
		}

		if (null == checksum) {
			checksum = "";
		}
		ServiceClient serviceClient = ServiceClient.getInstance();
		iconCallback = new NdCallbackListener<NdIcon>() {

			@Override
			public void callback(int nRetCode, NdIcon data) {
				// A non-null bitmap replaces the avatar and stores the returned checksum. Without
				// a bitmap, the checksum is still stored if it is non-null.
				if (null == data) {
					return;
				}
				Bitmap bmpIcon = data.getImg();
				if (null != bmpIcon) {

					model.updateCheckSum(data.getCheckSum());
					itemView.avatarView.setImageBitmap(bmpIcon);
				} else {
					if (data.getCheckSum() != null)
						model.updateCheckSum(data.getCheckSum());
				}
			}

		};

		serviceClient.requestIcon(url, checksum,
				DeviceUtil.getScreenLayoutType(itemView.getContext()),
				itemView.getContext(), iconCallback);
	}

	public void updateBackground() {
		// Even positions (0, 2, …) get the even background and odd ones get the odd background, so
		// rows alternate.
		if (getPosition() % 2 == 0) {
			itemView.setBackgroundResource(ResourceIds.DrawableIds.list_item_bg_even);
		} else {
			itemView.setBackgroundResource(ResourceIds.DrawableIds.list_item_bg_odd);
		}
	}
}
