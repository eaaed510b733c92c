package com.nd.commplatform.widget;

import com.nd.commplatform.internal.core.AppResources;
import com.nd.commplatform.request.RankContent;
import com.nd.commplatform.request.ServiceClient;

public class NdLeaderboardPropertyHolder extends NdAppPropertyHolder {

	/**
	 * Returns a drawable id, not a layout id, despite the method name.
	 */
	@Override
	protected int getLayoutId() {
		return AppResources.DrawableIds.leaderboardIcon;
	}

	@Override
	protected int getTitleId() {
		return AppResources.StringIds.leaderboardTitle;
	}


	@Override
	protected void updateView() {
		if (null == blankView) {
			return;
		}
		RankContent.setBlankText(blankView, ServiceClient.getInstance().getLeaderboardBlankText());
	}
}
