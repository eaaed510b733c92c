/*
 * Leaderboard entry that supplies its icon and title resources to the inherited holder. When acted
 * on, it opens the rank screen for its key and the current app id.
 */
package com.nd.commplatform.widget;

import com.nd.commplatform.internal.core.AppResources;
import com.nd.commplatform.request.RankContent;
import com.nd.commplatform.request.ServiceClient;

public class NdLeaderboardPropertyHolder extends NdAppPropertyHolder {

	@Override
	protected int getIconRes() {
		return AppResources.DrawableIds.leaderboardIcon;
	}

	@Override
	protected int getTitleRes() {
		return AppResources.StringIds.leaderboardTitle;
	}


	/**
	 * With no key set, the action does nothing.
	 */
	@Override
	protected void onAction() {
		if (null == key) {
			return;
		}
		RankContent.launch(key, ServiceClient.getInstance().getAppId());
	}
}
