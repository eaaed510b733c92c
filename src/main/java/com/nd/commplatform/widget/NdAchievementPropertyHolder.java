/*
 * Achievement property row: it supplies the achievement icon and title, and a click launches
 * achievement content for the stored key and the current app id, doing nothing if no key was set.
 */
package com.nd.commplatform.widget;

import com.nd.commplatform.request.AppAchieveContent;
import com.nd.commplatform.internal.request.AppResources;
import com.nd.commplatform.request.ServiceClient;

/**
 * 成就
 * 
 */
public class NdAchievementPropertyHolder extends NdAppPropertyHolder {
	@Override
	protected int getIconRes() {
		return AppResources.DrawableIds.achievementIcon;
	}

	@Override
	protected int getTitleRes() {
		return AppResources.StringIds.achievementTitle;
	}

	@Override
	protected void onAction() {
		if (null == key) {
			return;
		}
		AppAchieveContent.launch(key, ServiceClient.getInstance().getAppId());
	}
}
