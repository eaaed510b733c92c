/*
 * Five-tab bottom bar inflated from a layout, where each tab view carries its index as a tag and
 * clicks route through switchTab. A switch resets the old tab's icon to its normal drawable, sets
 * the new tab's selected drawable, and calls the listener only for clicks. The third tab's badge
 * shows the sum of the new-app and update counts. The fourth tab's badge shows its own count; a
 * delayed message hides it three seconds after it shows while index 3 is selected, and the
 * visibility listener is told when it appears or hides.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.internal.request.AppResources;

public class NdBottomBar extends LinearLayout implements View.OnClickListener {
	/**
	 * -1 means no tab has been selected yet, so the first switch has no old icon to reset.
	 */
	private int selectedIndex = -1;
	private OnSwitchInnerContentListener switchListener;
	private TextView firstBadge;
	private TextView secondBadge;
	private static final int MSG_HIDE_BADGE = 100;
	private static final int HIDE_DELAY_MS = 3000;
	/**
	 * Built with the no-argument constructor, so the handler is bound to the looper of the thread
	 * that creates the bar.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_HIDE_BADGE:
				// Only hides the fourth tab's badge; the count stays in its text.
				secondBadge.setVisibility(View.INVISIBLE);
				if (visibilityListener != null) {
					visibilityListener.onVisibilityChanged(false);
				}
				break;
			}
		}

	};

	/** 新游戏数 */
	private int newAppCount = 0;
	/** 可更新数 */
	private int updateCount = 0;

	public interface OnNewAppVisibility {
		public void onVisibilityChanged(boolean visibleOrNot);
	}

	private OnNewAppVisibility visibilityListener;

	public void setOnNewAppVisibility(OnNewAppVisibility visibilityListener) {
		this.visibilityListener = visibilityListener;
	}

	public NdBottomBar(Context context) {
		super(context);

		initViews();
	}

	public NdBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	public interface OnSwitchInnerContentListener {
		public void onTabSwitched(int preTabId, int newTabId);
	}

	public void setOnSwitchInnerContentListener(OnSwitchInnerContentListener switchListener) {
		this.switchListener = switchListener;
	}

	private void initViews() {
		setOrientation(HORIZONTAL);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// FILL_PARENT width makes the inflated bar span this layout horizontally.
		addView(inflater.inflate(AppResources.Layout.bottomBar, null), new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// The indexes 0 to 4 become the tags that onClick reads back and the rows used in
		// tabImageRes.
		setupTab(AppResources.Id.tabFirst, 0, AppResources.StringIds.tabFirstLabel);
		setupTab(AppResources.Id.tabSecond, 1, AppResources.StringIds.tabSecondLabel);
		setupTextTab(AppResources.Id.tabThird, 2, AppResources.StringIds.tabThirdLabel);
		setupBadgeTab(AppResources.Id.tabFourth, 3, AppResources.StringIds.tabFourthLabel);
		setupTab(AppResources.Id.tabFifth, 4, AppResources.StringIds.tabFifthLabel);
	}

	private void setupTab(int resId, int tabId, int strResId) {
		ImageView iconView = (ImageView) this.findViewById(resId);
		// For plain tabs the id names the icon, and the clickable tab is the icon's parent view.
		View tabView = (View) iconView.getParent();
		tabView.setTag(tabId);

		tabView.setOnClickListener(this);
	}

	private void setupTextTab(int resId, int tabId, int strResId) {
		RelativeLayout tabView = (RelativeLayout) this.findViewById(resId);
		tabView.setTag(tabId);
		tabView.setOnClickListener(this);

		firstBadge = (TextView) tabView.findViewById(AppResources.Id.tabThirdBadge);
	}

	private void setupBadgeTab(int resId, int tabId, int strResId) {
		RelativeLayout tabView = (RelativeLayout) this.findViewById(resId);
		tabView.setTag(tabId);
		tabView.setOnClickListener(this);

		secondBadge = (TextView) tabView.findViewById(AppResources.Id.tabFourthBadge);
	}

	/**
	 * Programmatic selection changes the icons but never calls the switch listener.
	 */
	public void selectTab(int sel) {
		switchTab(sel, false);
	}

	/**
	 * Shows the sum of both counts, so 2 new apps and 3 updates show "5"; a sum of zero or less
	 * hides the badge. If the badge view was not found, it returns before storing the counts.
	 */
	public void setBadgeCounts(int newApp, int update) {
		if (null == firstBadge) {
			return;
		}

		newAppCount = newApp;
		updateCount = update;
		int count = newApp + update;
		if (count <= 0) {
			firstBadge.setVisibility(View.INVISIBLE);
		} else {
			firstBadge.setText(String.valueOf(count));
			firstBadge.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A positive count is shown and reported to the visibility listener; zero or less only hides
	 * the badge without calling the listener. Either way the hide timer is re-armed.
	 */
	public void setSecondBadgeCount(int count) {
		if (null == secondBadge) {
			return;
		}

		if (count <= 0) {
			secondBadge.setVisibility(View.INVISIBLE);
		} else {
			secondBadge.setText(String.valueOf(count));
			secondBadge.setVisibility(View.VISIBLE);
			if (visibilityListener != null) {
				visibilityListener.onVisibilityChanged(true);
			}
		}
		scheduleBadgeHide();
	}

	public int[] getBadgeCounts() {
		return new int[] {
				newAppCount,
				updateCount
		};
	}

	public void clearNewAppBadge() {
		setBadgeCounts(0, updateCount);
	}

	public void clearUpdateCount() {
		setBadgeCounts(newAppCount, 0);
	}

	public void clearSecondBadge() {
		setSecondBadgeCount(0);
	}

	private void switchTab(int sel, boolean triggerListener) {
		// Re-selecting the current tab does nothing, so the listener is not called twice for it.
		if (selectedIndex == sel) {
			return;
		}

		LinearLayout tabsView = (LinearLayout) findViewById(AppResources.Id.tabContainer);
		int childCount = tabsView.getChildCount();
		// if not first time
		if (selectedIndex != -1 && selectedIndex < childCount) {
			ImageView iconView;
			// Tabs 2 and 3 wrap their icon in a badge layout, so it is found by id; the other tabs
			// hold the icon as their first child.
			if (2 == selectedIndex) {
				iconView = (ImageView) tabsView.getChildAt(selectedIndex).findViewById(AppResources.Id.tabThirdIcon);
			} else if (3 == selectedIndex) {
				iconView = (ImageView) tabsView.getChildAt(selectedIndex).findViewById(AppResources.Id.tabFourthIcon);
			} else {
				iconView = (ImageView) ((ViewGroup) tabsView.getChildAt(selectedIndex)).getChildAt(0);
			}
			iconView.setImageResource(getTabImageRes(selectedIndex, false));
		}

		// An out-of-range index still resets the old icon but leaves selectedIndex and the
		// listener untouched.
		if (sel < 0 || sel >= 5) {
			return;
		}

		if (sel < childCount) {
			ImageView iconView;
			if (2 == sel) {
				iconView = (ImageView) tabsView.getChildAt(sel).findViewById(AppResources.Id.tabThirdIcon);
			} else if (3 == sel) {
				iconView = (ImageView) tabsView.getChildAt(sel).findViewById(AppResources.Id.tabFourthIcon);
			} else {
				iconView = (ImageView) ((ViewGroup) tabsView.getChildAt(sel)).getChildAt(0);
			}
			iconView.setImageResource(getTabImageRes(sel, true));
		}

		// The listener gets the old index, which may be -1, because selectedIndex is updated only
		// afterwards.
		if (switchListener != null && triggerListener) {
			switchListener.onTabSwitched(selectedIndex, sel);
		}

		selectedIndex = sel;
		scheduleBadgeHide();
	}

	private void scheduleBadgeHide() {
		// Earlier delayed messages are not removed here, so several hide messages can be queued at
		// once.
		if (selectedIndex == 3 && secondBadge.getVisibility() == View.VISIBLE) {
			handler.sendEmptyMessageDelayed(MSG_HIDE_BADGE, HIDE_DELAY_MS);
		}
	}

	public void cancelBadgeHide() {
		handler.removeMessages(MSG_HIDE_BADGE);
	}

	/**
	 * Rows are tab indexes; column 0 holds the normal drawable and column 1 the selected one.
	 */
	private static int[][] tabImageRes = new int[5][2];
	static {
		tabImageRes[0][0] = AppResources.DrawableIds.tabFirstNormal;
		tabImageRes[0][1] = AppResources.DrawableIds.tabFirstSelected;
		tabImageRes[1][0] = AppResources.DrawableIds.tabSecondNormal;
		tabImageRes[1][1] = AppResources.DrawableIds.tabSecondSelected;
		tabImageRes[2][0] = AppResources.DrawableIds.tabThirdNormal;
		tabImageRes[2][1] = AppResources.DrawableIds.tabThirdSelected;
		tabImageRes[3][0] = AppResources.DrawableIds.tabFourthNormal;
		tabImageRes[3][1] = AppResources.DrawableIds.tabFourthSelected;
		tabImageRes[4][0] = AppResources.DrawableIds.tabFifthNormal;
		tabImageRes[4][1] = AppResources.DrawableIds.tabFifthSelected;
	}

	private int getTabImageRes(int tabIndex, boolean selected) {
		return tabImageRes[tabIndex][selected ? 1 : 0];
	}

	public void onClick(View v) {
		Integer code = (Integer) v.getTag();
		// Views with no tag are ignored; each tab carries the Integer set during setup.
		if (null == code) {
			return;
		}

		switchTab(code.intValue(), true);
	}
}
