/*
 * Handles a click on a pause-screen ad. It reports the click, then opens a destination chosen from
 * the ad's target type, and finally tells an optional callback whether the game center handled it.
 * When PackageChecker says the game center is installed, the game-center type and action pick a
 * GameCenterLauncher screen or a platform view. Otherwise the normal type and target pick a URL
 * view, the app center or a promotion toast. A null item skips reporting and opens a fixed forum
 * URL instead.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.View;

import com.nd.commplatform.NdCommplatform;

/**
 * 广告按钮的回调
 * 
 * 
 */
public class AdClickListener implements View.OnClickListener {
	/**
	 * May be null; onClick then skips reporting and takes the fallback branch.
	 */
	private PauseAdEntry item;
	private Context context;
	private ClickCallback callback;

	public AdClickListener(PauseAdEntry item, Context context) {
		this.item = item;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		// Passed to the callback. It becomes true whenever the game center is installed and stays
		// true for types 1-7 and for any type outside the switch, because only cases 11 and 12
		// reset it.
		boolean invoked = false;

		if (item != null) {
			AdPageReporter.onAdClickedOnPause(context, item.getAdId());
			if (PackageChecker.isGameCenterInstalled(context)) {
				invoked = true;
				int targetType = item.getGameCenterTargetType();
				switch (targetType) {
				case 1:
					GameCenterLauncher.openGameProject(context,
							item.getGameCenterTargetAction());
					break;
				case 2:
					GameCenterLauncher.openGameZone(context,
							item.getGameCenterTargetAction(), 0);
					break;
				case 3:
					GameCenterLauncher.openDjDetail(context,
							item.getGameCenterTargetAction());
					break;
				case 4:
					GameCenterLauncher.openActivityDetail(context,
							item.getGameCenterTargetAction());
					break;
				case 5:
					GameCenterLauncher.openGameZone(context,
							item.getGameCenterTargetAction(), 1);
					break;
				case 6:
					GameCenterLauncher.openGameZone(context,
							item.getGameCenterTargetAction(), 2);
					break;
				case 7:
					GameCenterLauncher.openGameZone(context,
							item.getGameCenterTargetAction(), 3);
					break;
				case 11:
					NdCommplatform
							.getInstance()
							.ndEnterUrlView(context,
									item.getGameCenterTargetAction());
					// Cases 11 and 12 open platform views rather than a game-center screen, so
					// they report false.
					invoked = false;
					break;
				case 12:
					int itemId = 0;
					try {
						// A non-numeric action leaves itemId at 0, and the app center is still
						// opened with that 0.
						itemId = Integer.parseInt(item
								.getGameCenterTargetAction());
					} catch (Exception e) {
					}
					NdCommplatform.getInstance().ndEnterAppCenter(0,
							context, itemId);
					invoked = false;
					break;
				}
			} else {
				int type = item.getNormalTargetType();
				switch (type) {
				case 1:
					NdCommplatform.getInstance().ndEnterUrlView(context,
							item.getNormalTarget());
					break;
				case 2:
					int itemId = 0;
					try {
						itemId = Integer.parseInt(item.getNormalTarget());
					} catch (Exception e) {
					}
					NdCommplatform.getInstance().ndEnterAppCenter(0,
							context, itemId);
					break;
				case 3:
					// Shows the promotion text and opens the app center at a fixed id, whatever
					// the ad's normal target holds.
					String toastText = context.getResources().getString(
							ResourceIds.StringIds.gameCenterPromoteText);
					ToastUtils.showToast(context, toastText);
					NdCommplatform.getInstance().ndEnterAppCenter(0,
							context, 104112);
					break;
				}
			}
		} else {
			NdCommplatform.getInstance().ndEnterUrlView(context,
					"http://bbs.forum.example");
		}
		// Runs last, after the destination has been opened; a listener with no callback only
		// navigates.
		if (callback != null) {
			callback.onItemClicked(v, invoked);
		}
	}

	public void setCallback(ClickCallback callback) {
		this.callback = callback;
	}

	public static interface ClickCallback {
		void onItemClicked(View v, boolean invoked);
	}
}
