/*
 * Drives one row of an invite-friends list through an InviteModel. bind loads the item into the
 * model, fills the name and status text, sets the invite marker and starts an avatar download;
 * reset empties the model and the row. invite asks the model whether the item can be invited,
 * performs the invite and redraws the marker. Any earlier avatar callback is destroyed before each
 * bind or reset, so only the latest request stays registered.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;
import android.view.View;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.widget.NdInviteFriendListItem;

public class InviteFriendHolder<T> extends BaseHolder {
	
	private InviteModel<T> model;
	
	private NdInviteFriendListItem itemView;
	private NdCallbackListener<NdIcon> iconCallback;
	
	public InviteFriendHolder(NdInviteFriendListItem itemView, InviteModel<T> model) {
		this.itemView = itemView;
		this.model = model;
	}
	
	public void bind(T item) {
		cancelIconLoad();
		
		model.setItem(item);
		itemView.nameView.setText(model.getNickNameSafe());
		itemView.statusView.setText(model.getDisplayTextSafe());
		
		// updateInviteButton makes the subtitle visible in every case; reset is the only path that
		// hides it.
		updateInviteButton(model.canInvite(), model.hasInvited());
		loadIcon(model.getUinSafe(), model.getCheckSumSafe());
	}
	
	public boolean invite() {
		if (!model.canInvite()) {
			return false;
		}
		
		model.doInvite();
		// canInvite was just checked, so true is passed directly; hasInvited is read again after
		// doInvite so the invited icon appears once the model reports the invite.
		updateInviteButton(true, model.hasInvited());
		return true;
	}
	
	private void updateInviteButton(boolean canInvite, boolean hasInvited) {
		itemView.subtitleView.setVisibility(View.VISIBLE);
		// Not invitable: a text message with no background. Invitable: empty text, with the
		// invited icon as background only after an invite.
		if (!canInvite) {
			itemView.subtitleView.setBackgroundDrawable(null);
			itemView.subtitleView.setText(AppResources.StringIds.cannotInvite);
		} else {
			itemView.subtitleView.setText("");
			if (hasInvited) {
				itemView.subtitleView.setBackgroundResource(AppResources.DrawableIds.invitedIcon);
			} else {
				itemView.subtitleView.setBackgroundDrawable(null);
			}
		}
	}
	
	public void reset() {
		cancelIconLoad();
		
		model.setItem(null);
		itemView.nameView.setText(AppResources.StringIds.emptyItemText);
		itemView.statusView.setText("");
		itemView.subtitleView.setVisibility(View.GONE);
		setDefaultIcon();
	}
	
	private void cancelIconLoad() {
		if (iconCallback != null) {
			iconCallback.destroy();
			iconCallback = null;
		}
	}
	
	protected void setDefaultIcon() {
		itemView.avatarView.setImageResource(AppResources.DrawableIds.defaultUserIcon);
	}
	
	protected void loadIcon(String id, String checkSum) {
		setDefaultIcon();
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
					itemView.avatarView.setImageBitmap(avatar);
				}
			}

			@Override
			public void callback(int requestId, NdIcon obj) {
				onIconLoaded(requestId, obj);
			}
		};

		// The requested icon size class comes from the device's screen layout type.
		client.loadUserIcon(id, checkSum, DeviceUtil.getScreenLayoutType(itemView.getContext()), itemView.getContext(), iconCallback);
	}
}
