/*
 * Fills one row of an app list with a friend's app entry: the app name, a star rating capped at
 * five, the friend's opinion text, and an icon fetched asynchronously. Both bind and reset first
 * destroy any pending icon callback and restore the default icon and striped background. reset
 * shows placeholder text and hides the rating and opinion; bind shows them again.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;
import android.view.View;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdFriendAppInfo;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.widget.NdAppListItem;

public class AppListItemHolder extends BaseHolder {
	private static final String TAG = "NdAppListItemHolder";

	private NdAppListItem itemView;
	private NdFriendAppInfo appInfo;
	
	private NdCallbackListener<NdIcon> iconCallback;
	
	public AppListItemHolder(NdAppListItem item) {
		itemView = item;
	}
	
	public void reset() {
		cancelIconLoad();
		
		setDefaultIcon();
		updateBackground();
		itemView.nameView.setText(AppResources.StringIds.emptyItemText);
		
		itemView.ratingBar.setVisibility(View.INVISIBLE);
		itemView.opinionView.setVisibility(View.INVISIBLE);
	}
	
	private void setDefaultIcon() {
		itemView.iconView.setImageResource(AppResources.DrawableIds.defaultAppIcon);
	}
	
	public void bind(NdFriendAppInfo item) {
		cancelIconLoad();
		
		setDefaultIcon();
		updateBackground();
		this.appInfo = item;
		itemView.nameView.setText(appInfo.getAppInfo().getAppName());
		
		itemView.ratingBar.setVisibility(View.VISIBLE);
		itemView.opinionView.setVisibility(View.VISIBLE);
		int grade = appInfo.getGrade();
		// Grades above 5 are clamped, so 7 shows as 5 stars; lower values pass through unchanged.
		if (grade > 5) {
			grade = 5;
		}
		itemView.ratingBar.setRating(grade);
		String opinion = appInfo.getOpinion();
		if (null == opinion) {
			opinion = "";
		}
		itemView.opinionView.setText(opinion);
		
		// loadIcon turns the numeric app id into a string for the request and sends a null
		// checksum as an empty string.
		loadIcon(appInfo.getAppInfo().getAppId(), appInfo.getAppInfo().getCheckSum());
	}

	private void cancelIconLoad() {
		if (iconCallback != null) {
			iconCallback.destroy();
			iconCallback = null;
		}
		
		// The bound entry is dropped here as well; bind sets it again right after, while reset
		// leaves it null.
		appInfo = null;
	}
	
	private void loadIcon(int appId, String checkSum) {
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
					// appInfo is null when no entry is bound; then only the bitmap is shown and no
					// checksum is stored.
					if (null != appInfo) {
						appInfo.getAppInfo().setCheckSum(obj.getCheckSum());
					}
					itemView.iconView.setImageBitmap(avatar);
				}
			}

			@Override
			public void callback(int requestId, NdIcon obj) {
				onIconLoaded(requestId, obj);
			}
		};

		client.loadAppIcon(String.valueOf(appId), checkSum, 1, itemView.getContext(), iconCallback);
	}
	
	private void updateBackground() {
		setRowBackground(getPosition(), itemView);
	}
	
	private static void setRowBackground(int position, NdAppListItem view) {
		// Position parity picks the stripe: 0, 2 and 4 get the even background, 1 and 3 the odd
		// one.
		if (0 == position % 2) {
			view.setBackgroundResource(AppResources.DrawableIds.listItemBgEven);
		} else {
			view.setBackgroundResource(AppResources.DrawableIds.listItemBgOdd);
		}
	}
}
