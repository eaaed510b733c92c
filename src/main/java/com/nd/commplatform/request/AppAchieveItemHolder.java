/*
 * Binds an achievement entry to a user-list row and manages its icon. The row first shows a
 * default achievement image, then asks the service client for the real icon and swaps it in when
 * it arrives. Whenever the bound achievement is present and still locked, both the default and the
 * downloaded icon are drawn in grayscale. The checksum returned with the icon is written back to
 * the model.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdAppAchieveInfo;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.widget.NdUserListItem;

public class AppAchieveItemHolder extends UserListItemHolder<NdAppAchieveInfo> {

	public AppAchieveItemHolder(NdUserListItem itemView, DataItem<NdAppAchieveInfo> model) {
		super(itemView, model);
	}

	@Override
	protected void loadIcon(String id, String checkSum) {
		// The placeholder is set before the null-id return, so a row with no id still shows the
		// default image.
		showDefaultIcon();
		if (null == id) {
			return;
		}
		if (null == checkSum) {
			checkSum = "";
		}
		
		ServiceClient client = ServiceClient.getInstance();
		this.iconCallback = new NdCallbackListener<NdIcon>() {

			public void onIconLoaded(int requestId, NdIcon obj) {
				if (null == obj) {
					return;
				}
					
				Bitmap avatar = obj.getImg();
				if (avatar != null) {
					model.updateCheckSum(obj.getCheckSum());
					NdAppAchieveInfo item = getItem();
					// Lock state is read from the item when the icon arrives, not when the request
					// was started.
					if (item != null && !item.isUnlock()) {
						itemView.avatarView.setImageBitmap(BitmapUtil.toGrayscale(avatar));
					} else {
						itemView.avatarView.setImageBitmap(avatar);
					}
				}
			}

			@Override
			public void callback(int requestId, NdIcon obj) {
				onIconLoaded(requestId, obj);
			}
		};

		client.loadAchieveIcon(id, checkSum, 1, itemView.getContext(), iconCallback);
	}

	@Override
	protected void showDefaultIcon() {
		NdAppAchieveInfo item = getItem();
		if (item != null && !item.isUnlock()) {
			Bitmap origin = BitmapFactory.decodeResource(itemView.getContext().getResources(), AppResources.DrawableIds.defaultAchieveIcon);
			itemView.avatarView.setImageBitmap(BitmapUtil.toGrayscale(origin));
		} else {
			itemView.avatarView.setImageResource(AppResources.DrawableIds.defaultAchieveIcon);
		}
	}
	
	@Override
	protected void setIconVisible(boolean visible) {
		if (!visible) {
			itemView.badgeView.setImageDrawable(null);
		}
	}
}
