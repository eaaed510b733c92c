/*
 * Shows a leaderboard category row: its name and an icon requested from ServiceClient by
 * leaderboard id and checksum. bind and reset both cancel any outstanding icon callback and show
 * the placeholder first. When an icon arrives, its checksum is written back into the bound
 * NdRankInfo and its bitmap replaces the placeholder.
 */
package com.nd.commplatform.request;

import android.graphics.Bitmap;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdRankInfo;
import com.nd.commplatform.widget.NdCategoryPlusImageItem;

public class LeaderBoardCategoryHolder extends BaseHolder {
	private NdCategoryPlusImageItem item;
	private NdRankInfo rankInfo;
	private static final String TAG = "NdLeaderBoardCategoryListItemHolder";

	public LeaderBoardCategoryHolder(NdCategoryPlusImageItem item) {
		this.item = item;
	}

	public void reset() {
		cancelRequest();
		this.rankInfo = null;
		item.titleView.setText("");
		showPlaceholder();
	}

	public void bind(NdRankInfo rankInfo) {
		cancelRequest();
		this.rankInfo = rankInfo;
		item.titleView.setText(this.rankInfo.getLeaderBoardName());
		showPlaceholder();
		loadIcon();
	}

	protected void showPlaceholder() {
		item.iconView.setImageResource(AppResources.DrawableIds.defaultLeaderBoardIcon);
	}

	private NdCallbackListener<NdIcon> iconCallback;

	/**
	 * Destroys and forgets the previous request's callback, so a rebind or reset starts with no
	 * icon request tracked.
	 */
	private void cancelRequest() {
		if (iconCallback != null) {
			iconCallback.destroy();
			iconCallback = null;
		}
	}

	private void loadIcon() {
		String leaderBoardId = rankInfo.getLeaderBoardId();
		String checkSum = rankInfo.getCheckSum();
		// A missing leaderboard id leaves the placeholder with no request, and a missing checksum
		// is sent as an empty string.
		if (null == leaderBoardId) {
			return;
		}
		if (null == checkSum)
			checkSum = "";

		final ServiceClient iconLoader = ServiceClient.getInstance();

		iconCallback = new NdCallbackListener<NdIcon>() {

			@Override
			public void callback(int ndError, NdIcon icon) {
				// A null icon restores the placeholder, while an icon without a bitmap leaves the
				// view unchanged.
				if (null == icon) {
					showPlaceholder();
					return;
				}
				Bitmap bm = icon.getImg();

				if (null != bm) {
					if (null != rankInfo) {
						rankInfo.setCheckSum(icon.getCheckSum());
					}
					item.iconView.setImageBitmap(bm);
				}
			}
		};

		iconLoader.loadLeaderBoardIcon(leaderBoardId, checkSum,
				1, item.getContext(), iconCallback);
	}

}
