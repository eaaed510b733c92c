/*
 * Shows a toolbar button: an icon image with a numeric badge pinned to its top-right corner inside
 * a RelativeLayout. setState swaps the icon drawable and size for each ButtonState and decides
 * whether the badge shows. badgeVisibility remembers what setBadgeNumber last chose, so NORMAL and
 * WELT can restore the badge after TOUCH, TIP or BACK have hidden it. getButtonWidth reports the
 * icon width last applied, for callers that lay out around the button.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ToolBarButton extends RelativeLayout {

	/**
	 * Sizes in dp, converted with ScreenUtils.dpToPx where used; BADGE_OFFSET works out to 20 / 2
	 * = 10.
	 */
	private static final int BUTTON_SIZE = 48;
	private static final int BUTTON_HEIGHT = 48;

	private static final int TOUCH_WIDTH = 52;
	private static final int TOUCH_HEIGHT = 52;

	private static final int BADGE_WIDTH = 20;
	private static final int BADGE_HEIGHT = 20;

	private static final int BADGE_MARGIN = 2;
	private static final int BADGE_OFFSET = BADGE_WIDTH / 2;

	public static enum ButtonState {
		NORMAL,
		WELT,
		TOUCH,
		TIP,
		BACK;
	}

	private static final int ICON_NORMAL = AppResources.DrawableIds.toolbarButtonNormal;
	private static final int ICON_TIP_ON = AppResources.DrawableIds.toolbarButtonTipOn;
	private static final int ICON_TIP_OFF = AppResources.DrawableIds.toolbarButtonTipOff;
	private static final int ICON_WELT = AppResources.DrawableIds.toolbarButtonWelt;
	private static final int ICON_BACK_ON = AppResources.DrawableIds.toolbarButtonBackOn;
	private static final int ICON_BACK_OFF = AppResources.DrawableIds.toolbarButtonBackOff;

	/**
	 * Used as the icon's view id so the badge's ALIGN_RIGHT and ALIGN_TOP rules can anchor to it.
	 */
	private int iconId = 10086;
	private ImageView iconView;
	private TextView badgeView;

	private int buttonWidth;

	private RelativeLayout.LayoutParams iconParams;
	private RelativeLayout.LayoutParams badgeParams;

	private ButtonState state;
	private int badgeNumber;
	/**
	 * Starts as INVISIBLE and only setBadgeNumber changes it.
	 */
	private int badgeVisibility;

	public ToolBarButton(Context context) {
		super(context);
		badgeVisibility = View.INVISIBLE;
		buttonWidth = ScreenUtils.dpToPx(getContext(), BUTTON_SIZE);
		init();
	}

	private void init() {
		// setPadding takes raw pixels, so this is 8 px on each side, not dp.
		setPadding(8, 8, 8, 8);

		iconParams = new RelativeLayout.LayoutParams(buttonWidth,
				ScreenUtils.dpToPx(getContext(), BUTTON_SIZE));
		iconParams.setMargins(0, 0, 0, 0);

		iconView = new ImageView(getContext());
		iconView.setId(iconId);
		iconView.setImageResource(ICON_NORMAL);
		iconView.setLayoutParams(iconParams);
		iconView.setScaleType(ImageView.ScaleType.FIT_XY);
		iconView.setBackgroundColor(Color.TRANSPARENT);

		addView(iconView);

		// badges

		badgeParams = new RelativeLayout.LayoutParams(
				ScreenUtils.dpToPx(getContext(), BADGE_WIDTH),
				ScreenUtils.dpToPx(getContext(), BADGE_HEIGHT));

		badgeParams.topMargin = ScreenUtils.dpToPx(getContext(), BADGE_MARGIN);
		badgeParams.rightMargin = ScreenUtils.dpToPx(getContext(), BADGE_MARGIN);
		// The badge sits on the icon's top-right corner, inset by BADGE_MARGIN from both the top
		// and right edges.
		badgeParams.addRule(ALIGN_RIGHT, iconId);
		badgeParams.addRule(ALIGN_TOP, iconId);

		badgeView = new TextView(getContext());
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setTextColor(Color.WHITE);
		badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		badgeView.setBackgroundResource(AppResources.DrawableIds.badgeBackground);

		badgeView.setLayoutParams(badgeParams);

		badgeView.setVisibility(badgeVisibility);

		addView(badgeView);
	}

	public void setBadgeNumber(int number) {
		// badgeNumber starts at 0, so an early setBadgeNumber(0) returns here and the badge stays
		// hidden from init.
		if (badgeNumber == number) {
			return;
		}

		badgeNumber = number;
		if (number <= 0) {
			badgeVisibility = View.INVISIBLE;
			badgeView.setVisibility(badgeVisibility);
		} else {
			// For example, 3 shows the text "3"; any number at or below zero hides the badge
			// instead.
			badgeVisibility = View.VISIBLE;
			badgeView.setText((number + ""));
			badgeView.setVisibility(badgeVisibility);
			badgeView.setLayoutParams(badgeParams);
		}
	}

	public void startBadgePulse() {
		// Pulses only a visible badge, so a hidden badge or a TOUCH, TIP or BACK state shows no
		// animation.
		if (badgeView.getVisibility() == View.VISIBLE) {
			badgeView.startAnimation(createPulseAnimation());
		}
	}

	private synchronized Animation createPulseAnimation() {
		// Fades from 0.1 to full opacity over 600 ms; a repeat count of 5 means six runs, about
		// 3.6 seconds, and fillAfter false restores normal alpha afterwards.
		AlphaAnimation alpha = new AlphaAnimation(0.1f, 1f);
		alpha.setDuration(600);
		alpha.setRepeatCount(5);
		alpha.setInterpolator(new DecelerateInterpolator());
		alpha.setFillAfter(false);

		return alpha;
	}

	public void setState(ButtonState state, boolean forward) {
		// A repeat call with the same state returns here even when forward differs, so the icon
		// drawable is left as it was.
		if (this.state == state) {
			return;
		}

		switch (state) {
		case NORMAL:
			iconParams.width = ScreenUtils.dpToPx(getContext(), BUTTON_SIZE);
			iconParams.height = ScreenUtils.dpToPx(getContext(), BUTTON_HEIGHT);
			iconView.setImageResource(ICON_NORMAL);
			badgeView.setVisibility(badgeVisibility);
			break;
		case WELT:
			iconParams.width = ScreenUtils.dpToPx(getContext(), BUTTON_SIZE);
			iconParams.height = ScreenUtils.dpToPx(getContext(), BUTTON_HEIGHT);
			iconView.setImageResource(ICON_WELT);
			badgeView.setVisibility(badgeVisibility);
			break;
		case TOUCH:
			// TOUCH enlarges the icon to 52 dp and hides the badge.
			iconParams.width = ScreenUtils.dpToPx(getContext(), TOUCH_WIDTH);
			iconParams.height = ScreenUtils.dpToPx(getContext(), TOUCH_HEIGHT);
			iconView.setImageResource(ICON_NORMAL);
			badgeView.setVisibility(View.INVISIBLE);
			break;
		case TIP:
			iconParams.width = ScreenUtils.dpToPx(getContext(), BUTTON_SIZE);
			iconParams.height = ScreenUtils.dpToPx(getContext(), BUTTON_HEIGHT);
			// forward chooses the ON drawable, otherwise OFF.
			if (forward) {
				iconView.setImageResource(ICON_TIP_ON);
			} else {
				iconView.setImageResource(ICON_TIP_OFF);
			}
			badgeView.setVisibility(View.INVISIBLE);
			break;
		case BACK:
			iconParams.width = ScreenUtils.dpToPx(getContext(), BUTTON_SIZE);
			iconParams.height = ScreenUtils.dpToPx(getContext(), BUTTON_HEIGHT);
			if (forward) {
				iconView.setImageResource(ICON_BACK_ON);
			} else {
				iconView.setImageResource(ICON_BACK_OFF);
			}
			badgeView.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}

		// The params object is mutated above, so it is set again to make the new size take effect.
		iconView.setLayoutParams(iconParams);

		this.state = state;
		// After TOUCH this holds the pixel value of 52 dp, otherwise that of 48 dp.
		buttonWidth = iconParams.width;
	}

	public int getButtonWidth() {
		return buttonWidth;
	}
}
