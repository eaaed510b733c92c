/*
 * Handles a click on an exit-screen ad with the same routing as the pause-ad listener. It reports
 * the click, then opens a game-center screen when the game center is installed, or otherwise a
 * URL, an app-center page or a promotion toast. An optional delegate listener runs first, before
 * any reporting or navigation. With no entry, it opens a game-center navigator group if the game
 * center is installed, or else shows the promotion toast and opens the app center.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.View;

import com.nd.commplatform.NdCommplatform;

public class EntryClickListener implements View.OnClickListener {
	private ExitAdEntry entry;
	private Context context;
	/**
	 * Optional; when set, it runs before this listener's own work on every click.
	 */
	private View.OnClickListener delegate;

	public EntryClickListener(ExitAdEntry item, Context context) {
		this.entry = item;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		if (delegate != null) {
			delegate.onClick(v);
		}
		if (entry != null) {
			AdPageReporter.onAdClickedOnExit(context, entry.getAdId());
			if (PackageChecker.isGameCenterInstalled(context)) {
				int targetType = entry.getGameCenterTargetType();
				// Types 1-7 map onto GameCenterLauncher screens. Types 2, 5, 6 and 7 all open a
				// game zone and differ only in the last argument, 0 to 3. A type outside the
				// switch does nothing beyond the report.
				switch (targetType) {
				case 1:
					GameCenterLauncher.openGameProject(context,
							entry.getGameCenterTargetAction());
					break;
				case 2:
					GameCenterLauncher.openGameZone(context,
							entry.getGameCenterTargetAction(), 0);
					break;
				case 3:
					GameCenterLauncher.openDjDetail(context,
							entry.getGameCenterTargetAction());
					break;
				case 4:
					GameCenterLauncher.openActivityDetail(context,
							entry.getGameCenterTargetAction());
					break;
				case 5:
					GameCenterLauncher.openGameZone(context,
							entry.getGameCenterTargetAction(), 1);
					break;
				case 6:
					GameCenterLauncher.openGameZone(context,
							entry.getGameCenterTargetAction(), 2);
					break;
				case 7:
					GameCenterLauncher.openGameZone(context,
							entry.getGameCenterTargetAction(), 3);
					break;
				case 11:
					NdCommplatform
							.getInstance()
							.ndEnterUrlView(context,
									entry.getGameCenterTargetAction());
					break;
				case 12:
					// If the action is not a number, itemId stays 0 and the app center is still
					// opened with it.
					int itemId = 0;
					try {
						itemId = Integer.parseInt(entry
								.getGameCenterTargetAction());
					} catch (Exception e) {
					}
					NdCommplatform.getInstance().ndEnterAppCenter(0,
							context, itemId);
					break;
				}
			} else {
				int type = entry.getNormalTargetType();
				switch (type) {
				case 1:
					NdCommplatform.getInstance().ndEnterUrlView(context,
							entry.getNormalTarget());
					break;
				case 2:
					int itemId = 0;
					try {
						itemId = Integer.parseInt(entry.getNormalTarget());
					} catch (Exception e) {
					}
					NdCommplatform.getInstance().ndEnterAppCenter(0,
							context, itemId);
					break;
				case 3:
					// This branch ignores the entry's target and always goes to the same fixed
					// app-center id after the toast.
					String toastText = context.getResources().getString(
							ResourceIds.StringIds.gameCenterPromoteText);
					ToastUtils.showToast(context, toastText);
					NdCommplatform.getInstance().ndEnterAppCenter(0,
							context, 104112);
					break;
				}
			}
		} else {
			// With no entry nothing is reported, since there is no ad id to report.
			if (PackageChecker.isGameCenterInstalled(context)) {
				GameCenterLauncher.openNavigatorGroup(context, 2, 1);
			} else {
				String toastText = context.getResources().getString(
						ResourceIds.StringIds.gameCenterPromoteText);
				ToastUtils.showToast(context, toastText);
				NdCommplatform.getInstance().ndEnterAppCenter(0, context,
						104112);
			}
		}
	}

	/**
	 * Replaces any earlier delegate; it takes effect from the next click.
	 */
	public void setDelegate(View.OnClickListener delegate) {
		this.delegate = delegate;
	}
}
