package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.nd.commplatform.service.NdNewMessageNotification;
import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdPlatformPanelHelper;

/**
 * Main view of the messages, with one tab for each message list.
 */
public class MessageMainView extends NdFrameInnerContent {
	private final static String TAG = "ND3MessageMainView";

	private RelativeLayout contentContainer;
	private UserMessageListView panelOne;
	private SysMessageListPage panelTwo;
	private Button cancelButton;
	private Button okButton;
	private RadioButton optionOne;
	private RadioButton optionTwo;
	private RadioGroup modeGroup;

	private RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

	public MessageMainView(Context context) {
		super(context);
	}

	private final static String PAGE_TYPE_KEY = "PAGETYPE";
	private int pageType = 0;
	private int[] notifySettings;

	@Override
	protected void setupView() {
		this.refreshPending = false;
		this.focused = false;
		this.hasTitle = false;
		this.name = null;
		this.clickListener = null;
		this.allowBack = true;
		this.scrollable = false;
	}

	@Override
	protected void updateContent(boolean reshow, int lastVisible) {
		// Reads and removes the page type passed by launch; it stays at its last value when no
		// callback is registered.
		loadPageType();

		if (reshow) {
			ToolbarNotifier.sendNotify(super.getContext(), 1);
		}
		// 2 opens the first tab, 1 opens the second, and 0 picks by unread counts on reshow.
		if (pageType == 2) {
			optionOne.setChecked(true);

		} else if (pageType == 1) {
			optionTwo.setChecked(true);

		} else if (reshow) {
			restoreSelection();

		} else if (optionOne.isChecked()) {
			panelOne.refresh();

		} else if (optionTwo.isChecked()) {
			this.panelTwo.refresh();
		}
	}

	private void restoreSelection() {
		int[] eachUnreadCount = NdNewMessageNotification.getLastMessageCounts();
				
		// Keeps the earlier counts unless both are zero, then takes the latest ones when present.
		if(null ==notifySettings){
			notifySettings=eachUnreadCount;
		}
		else if(0==notifySettings[0] && 0== notifySettings[1] && null!=eachUnreadCount){
			notifySettings=eachUnreadCount;
		}
		
		
		if (null != notifySettings) {
			if (this.isFirstOptionSelected()) {
				this.optionOne.setChecked(true);
			} else {
				this.optionTwo.setChecked(true);
			}
		} else {

			this.optionOne.setChecked(true);
		}
	}

	/**
	 * Friend messages take priority: the second tab is chosen only when there are no friend
	 * messages and at least one system message. With no counts, the first tab is chosen.
	 */
	private boolean isFirstOptionSelected() {
		if (null == notifySettings)
			return true;

		boolean firstOption = true;

		int friendMessageCount = notifySettings[0];
		int systemMessageCount = notifySettings[1];

		if (friendMessageCount > 0) {
			firstOption = true;
		} else if (systemMessageCount > 0) {
			firstOption = false;
		}

		return firstOption;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.messageMainView, null);
	}

	@Override
	protected void bindView(View view) {
		contentContainer = (RelativeLayout) view
				.findViewById(ResourceIds.Id.contentContainer);
		okButton = (Button) view.findViewById(ResourceIds.Id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSettings();
			}
		});

		cancelButton = (Button) view.findViewById(ResourceIds.Id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSettings();
			}
		});

		modeGroup = (RadioGroup) view.findViewById(ResourceIds.Id.modeGroup);
		optionOne = (RadioButton) view.findViewById(ResourceIds.Id.optionOne);
		optionTwo = (RadioButton) view.findViewById(ResourceIds.Id.optionTwo);
		modeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Checking both the id and the checked state ignores the event from a
						// button being unchecked.
						if (checkedId == optionOne.getId() && optionOne.isChecked()) {
							optionOne.setTextColor(getContext().getResources()
									.getColor(ResourceIds.drawable.tabTextChecked));
							optionTwo.setTextColor(getContext().getResources()
									.getColor(ResourceIds.drawable.tabTextNormal));
							showPanelOne();

						} else if (checkedId == optionTwo.getId()
								&& optionTwo.isChecked()) {
							optionOne.setTextColor(getContext().getResources()
									.getColor(ResourceIds.drawable.tabTextNormal));
							optionTwo.setTextColor(getContext().getResources()
									.getColor(ResourceIds.drawable.tabTextChecked));
							showPanelTwo();
						}

					}
				});

	}

	private void saveSettings() {
		if (optionOne.isChecked()) {
			if (this.panelOne != null) {

				// Unread counts are zeroed after loading so the next restore does not jump to a
				// tab that has been read.
				this.panelOne.loadMore();
				panelHelper.getBottomBar().clearNewAppBadge();
				if (null != this.notifySettings) {
					this.notifySettings[0] = 0;
				}
			}

		} else if (optionTwo.isChecked()) {
			if (this.panelTwo != null) {

				if (null != this.notifySettings) {

					// The index is passed before loadMore so the list can mark where the unread
					// messages start.
					this.panelTwo.setFirstUnreadIndex(this.notifySettings[1]);
				}
				this.panelTwo.loadMore();

				panelHelper.getBottomBar().clearUpdateCount();
				if (null != this.notifySettings) {
					this.notifySettings[1] = 0;
				}
			}
		}

	}

	private void openSettings() {
		ActivityRouter.popCategory(110, null);
	}

	private void showPanelOne() {

		// Always true once bound; the container is cleared before the panel is added again,
		// because a view can have only one parent.
		if (null != optionTwo) {
			contentContainer.removeAllViews();
		}

		// The panel is created once and reused, so its first-time count reset happens only here.
		if (null == this.panelOne) {
			this.panelOne = new UserMessageListView(
					super.getContext());

			this.panelOne.setParentContent(this);
			this.panelOne.setDataSource(panelOne);
			panelHelper.getBottomBar().clearNewAppBadge();
			if (null != this.notifySettings) {
				notifySettings[0] = 0;
			}
		}

		contentContainer.addView(panelOne, layoutParams);

		okButton.setVisibility(View.VISIBLE);
	}

	private void showPanelTwo() {
		// Clears the container only once the first panel exists; otherwise there is nothing of it
		// to remove.
		if (null != panelOne) {
			contentContainer.removeAllViews();
		}

		if (null == this.panelTwo) {
			this.panelTwo = new SysMessageListPage(
					super.getContext());
			this.panelTwo.setParentContent(this);

			if (null != this.notifySettings) {
				this.panelTwo.setFirstUnreadIndex(this.notifySettings[1]);
			}
			this.panelTwo.setDataSource(panelTwo);

			panelHelper.getBottomBar().clearUpdateCount();
			if (null != this.notifySettings) {
				this.notifySettings[1] = 0;
			}
		}

		contentContainer.addView(panelTwo, layoutParams);

		// The button that opens settings appears only on the first tab.
		okButton.setVisibility(View.GONE);

	}

	@Override
	protected void onPanelHelperSet(NdPlatformPanelHelper helper) {
		// The array is used as two unread counts: index 0 for friend messages and index 1 for
		// system messages. A shorter array makes the count reads fail.
		this.notifySettings = helper.getBottomBarBounds();
	}

	private void loadPageType() {
		ContentParams cp = ActivityRouter.getCallback(13001);
		if (null != cp) {
			// Throws if the extra is missing or is not an Integer.
			pageType = (Integer) (cp.getExtra(PAGE_TYPE_KEY));
		}

		// Removed after reading, so the page type applies only to the first update after launch.
		ActivityRouter.unregisterCallbackById(13001);
	}

	public static void launch(Context context) {
		ContentParams cp = new ContentParams(13001);
		cp.putExtra(PAGE_TYPE_KEY, Integer.valueOf(1));
		ActivityRouter.startViewWithCallback(context, 2, 3, cp);

	}
}
