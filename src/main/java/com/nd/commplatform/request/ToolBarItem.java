/*
 * Shows one toolbar entry: a single TextView with a small drawable above its label, plus a badge
 * TextView anchored to its top-right corner. Click listeners are routed to the inner label view,
 * and the badge count is stored so ToolBarLayout can sum it.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ToolBarItem extends RelativeLayout {

	private static final int ITEM_WIDTH = 48;
	private static final int ITEM_HEIGHT = 48;

	private static final int ICON_WIDTH = 14;
	private static final int ICON_HEIGHT = 14;

	private static final int BADGE_WIDTH = 20;
	private static final int BADGE_HEIGHT = 20;

	private static final int LABEL_TOP_MARGIN = 3;
	private static final int BADGE_TOP_OFFSET = -4;

	private static final int LABEL_MARGIN = 10;
	private static final int LABEL_PADDING = 10;

	/**
	 * Used as the label view's id so the badge rules can align to it.
	 */
	private int iconId = 10086;
	private TextView iconView;
	private TextView badgeView;

	private int itemWidth;

	private RelativeLayout.LayoutParams badgeParams;

	private int badgeCount;

	/**
	 * text is a string resource id; zero or a negative value leaves the label empty.
	 */
	ToolBarItem(Context context, int resId, int text) {
		super(context);
		itemWidth = ScreenUtils.dpToPx(getContext(), ITEM_WIDTH);
		init(resId, text);
	}

	private void init(int resId, int text) {
		setPadding(0, 0, 0, 0);
		setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(itemWidth, ScreenUtils.dpToPx(getContext(), ITEM_HEIGHT));
		// The 48 by 48 dp box is pushed down by a 3 dp top margin.
		iconParams.setMargins(0, ScreenUtils.dpToPx(getContext(), LABEL_TOP_MARGIN), 0, 0);

		iconView = new TextView(getContext());
		iconView.setId(iconId);
		iconView.setSingleLine(true);
		iconView.setLayoutParams(iconParams);
		if (text > 0) {
			iconView.setText(text);
		}
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		iconView.setTextColor(getResources().getColor(AppResources.ColorIds.toolbarText));
		iconView.setGravity(Gravity.CENTER);
		iconView.setCompoundDrawablePadding(0);
		Drawable d = getContext().getResources().getDrawable(resId);
		// setCompoundDrawables draws with the bounds set here, so the icon is shown at 14 by 14 dp
		// whatever its intrinsic size.
		d.setBounds(0, 0, ScreenUtils.dpToPx(getContext(), ICON_WIDTH),
				ScreenUtils.dpToPx(getContext(), ICON_HEIGHT));
		iconView.setCompoundDrawables(null, d, null, null);

		addView(iconView);

		// badges

		badgeParams = new RelativeLayout.LayoutParams(
				ScreenUtils.dpToPx(getContext(), BADGE_WIDTH),
				ScreenUtils.dpToPx(getContext(), BADGE_HEIGHT));

		// A negative margin of -4 dp lifts the badge above the label's top edge.
		badgeParams.topMargin = ScreenUtils.dpToPx(getContext(),
				BADGE_TOP_OFFSET);
		badgeParams.rightMargin = ScreenUtils.dpToPx(getContext(), 0);
		badgeParams.addRule(ALIGN_RIGHT, iconId);
		badgeParams.addRule(ALIGN_TOP, iconId);

		badgeView = new TextView(getContext());
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setTextColor(Color.WHITE);
		badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		badgeView.setBackgroundResource(AppResources.DrawableIds.badgeBackground);

		badgeView.setLayoutParams(badgeParams);

		badgeView.setVisibility(View.INVISIBLE);

		addView(badgeView);
	}

	void setBadgeCount(int count) {
		// The count is stored even when it is zero or negative, and getBadgeTotal sums these
		// stored values.
		this.badgeCount = count;
		if (count <= 0) {
			badgeView.setVisibility(View.INVISIBLE);
		} else {
			badgeView.setText(count + "");
			badgeView.setVisibility(View.VISIBLE);
			badgeView.setLayoutParams(badgeParams);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Clicks go to the inner label view; the null check covers calls made before init has
		// created it.
		if (iconView != null) {
			iconView.setOnClickListener(listener);
		}
	}

	int getItemWidth() {
		return itemWidth;
	}
	
	int getBadgeCount() {
		return badgeCount;
	}
}
