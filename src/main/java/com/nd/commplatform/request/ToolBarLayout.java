/*
 * Lays out a horizontal row of toolbar items for its owning toolbar. The constructor creates the
 * message, forum, feedback and app center items in the order of the ITEM_ constants, then rebuild
 * shows up to a mode-dependent cap and appends a settings item. rebuild also sums the item widths
 * into contentWidth. Each click maps an item's position to an index for the click listener. The
 * default listener hides the button bar and opens the matching screen.
 */
package com.nd.commplatform.request;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.gc.activity.ForumActivity;
import com.nd.commplatform.gc.widget.NdToolBar;

import java.util.ArrayList;
import java.util.List;

public class ToolBarLayout extends LinearLayout {
	/**
	 * These are positions in items, so they stay valid only while the list keeps this order.
	 */
	public static final int ITEM_MESSAGE = 0;
	public static final int ITEM_FORUM = 1;
	public static final int ITEM_FEEDBACK = 2;
	public static final int ITEM_APP_CENTER = 3;

	public interface OnToolBarItemClickListener {
		void onItemClick(int item);
	}

	/**
	 * Mode 2 caps the row at 5 items and any other mode at 7; with the four items created here,
	 * either cap shows all of them.
	 */
	private static final int MAX_ITEMS_COMPACT = 5;
	private static final int MAX_ITEMS_FULL = 7;

	private ToolBarItem itemMessage;
	private ToolBarItem itemForum;
	private ToolBarItem itemFeedback;
	private ToolBarItem itemAppCenter;
	
	private List<ToolBarItem> items;

	private NdToolBar toolBar;
	private int mode;

	private LinearLayout itemRow;

	private OnToolBarItemClickListener itemClickListener;

	private int contentWidth;

	public ToolBarLayout(NdToolBar toolBar, int mode) {
		super(toolBar.getContext());

		this.toolBar = toolBar;
		this.mode = mode;

		items = new ArrayList<ToolBarItem>(10);

		itemMessage = new ToolBarItem(this.toolBar.getContext(),
				AppResources.DrawableIds.toolbarMessage,
				AppResources.StringIds.toolbarMessage);
		items.add(itemMessage);
		itemForum = new ToolBarItem(this.toolBar.getContext(),
				AppResources.DrawableIds.toolbarForum,
				AppResources.StringIds.toolbarForum);
		items.add(itemForum);
		itemFeedback = new ToolBarItem(this.toolBar.getContext(),
				AppResources.DrawableIds.toolbarFeedback,
				AppResources.StringIds.toolbarFeedback);
		items.add(itemFeedback);
		itemAppCenter = new ToolBarItem(this.toolBar.getContext(),
				AppResources.DrawableIds.toolbarAppCenter,
				AppResources.StringIds.toolbarAppCenter);
		items.add(itemAppCenter);

		rebuild();

		// Installed after rebuild; click handlers read itemClickListener when clicked, so a later
		// setOnItemClickListener replaces this default.
		setOnItemClickListener(new OnToolBarItemClickListener() {

			@Override
			public void onItemClick(int item) {
				switch (item) {
				// message center
				case ITEM_MESSAGE:

					// The refresh result is not used; the callback body is empty.
					SdkConfig.refreshMessageState(getContext(), new NdCallbackListener<Void>() {

						@Override
						public void callback(int code, Void t) {

						}
					});

					toolBar.hideButtonBar(false);
					GameCenterLauncher2.openMessageCenter( getContext());
					String userName = NdCommplatform.getInstance()
							.getLoginUin();
					// The key is the prefix followed by the login uin, or the prefix alone when
					// the uin is null; the stored value is cleared to null.
					Preferences
							.getInstance(getContext())
							.putString(
									"pref_key_message_info_json_string"+(userName==null?"":userName),
									null);
					break;
				// forum
				case ITEM_FORUM:
					toolBar.hideButtonBar(false);
					ForumActivity.openWithUrl(getContext(), null);
					break;
				// feedback
				case ITEM_FEEDBACK:
					toolBar.hideButtonBar(false);
					GameCenterLauncher2.openFeedback(getContext());
					break;
				// app center
				case ITEM_APP_CENTER:
					toolBar.hideButtonBar(false);
					GameCenterLauncher2.openAppCenter(getContext());
					break;
				default:
					break;
				}

			}
		});
	}

	public void setBadgeCount(int index, int count) {
		// Only the upper bound is checked; the index counts positions in items, so it matches the
		// ITEM_ constants only in the constructor's order.
		if (items != null && index < items.size()) {
			ToolBarItem lItem = items.get(index);
			lItem.setBadgeCount(count);
		}
	}

	void setItems(List<ToolBarItem> items) {
		// After a replacement, click indexes and setBadgeCount refer to positions in the new list.
		this.items = items;
		rebuild();
	}

	void setMode(int mode) {
		this.mode = mode;
		rebuild();
	}

	void setOnItemClickListener(OnToolBarItemClickListener listener) {
		itemClickListener = listener;
	}

	void rebuild() {
		// The old row is emptied first so the items have no parent when they are added to the new
		// row; Android rejects adding a child that still has one.
		if (itemRow != null) {
			itemRow.removeAllViews();
		}
		removeAllViews();

		itemRow = new LinearLayout(getContext());
		itemRow.setOrientation(HORIZONTAL);

		int itemCountInit = 0;

		// mode 2 leaves room for fewer items
		if (mode == 2) {
			itemCountInit = MAX_ITEMS_COMPACT;
		} else {
			itemCountInit = MAX_ITEMS_FULL;
		}

		contentWidth = 0;
		
		for (int i = 0; i < items.size(); ++i) {
			// Items past the cap are neither shown nor clickable, but getBadgeTotal still counts
			// them.
			if (i >= itemCountInit) {
				break;
			}

			LinearLayout.LayoutParams itemLayoutParam = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			itemLayoutParam.setMargins(0, 0, 0, 0);

			items.get(i).setPadding(0, 0, 0, 0);
			items.get(i).setLayoutParams(itemLayoutParam);

			// A per-iteration final copy, so each click handler reports its own position.
			final int itemIndex = i;
			itemRow.addView(items.get(i));

			items.get(itemIndex).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(itemIndex);
					}
				}
			});

			// For example, four 48 dp items plus the 48 dp settings item give the pixel width of
			// 240 dp.
			contentWidth += items.get(i).getItemWidth();
		}

		LinearLayout.LayoutParams settingsLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		settingsLayoutParam.setMargins(0, 0, 0, 0);


		// Settings is a new item on every rebuild and is not in items, so the cap and
		// getBadgeTotal ignore it.
		ToolBarItem itemSettings = new ToolBarItem(getContext(),
				AppResources.DrawableIds.toolbarSettings,
				AppResources.StringIds.toolbarSettings);
		itemSettings.setPadding(0, 0, 0, 0);
		itemSettings.setLayoutParams(settingsLayoutParam);
		itemSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toolBar.hideButtonBar(false);
				GameCenterLauncher2.openUserSetting(getContext());
			}
		});

		itemRow.addView(itemSettings);

		contentWidth += itemSettings.getItemWidth();
		
		addView(itemRow);
	}

	@Override
	public void startAnimation(Animation animation) {
		// The animation runs on the item row, not on this container.
		itemRow.startAnimation(animation);
	}

	public int getContentWidth() {
		return contentWidth;
	}

	public int getBadgeTotal() {
		// Sums the stored badge counts of every item in items, including any beyond the display
		// cap.
		int badgeCount = 0;
		if (items != null && items.size() > 0) {
			for (ToolBarItem item : items) {
				badgeCount += item.getBadgeCount();
			}
		}
		
		return badgeCount;
	}
}
