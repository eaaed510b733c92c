/*
 * Builds the account settings menu, where one ItemClickListener serves every row and sends each
 * tap to a category page, the update page or the logout flow. updateContent only refreshes the
 * version text. Logout first checks whether the platform restarts on account switch. If it does, a
 * restart dialog reports -51 and restarts the app. Otherwise a confirm dialog reports -50, clears
 * the session and login state, and switches account in place. Both dialogs have a cancel button
 * that does nothing.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class AccountSettingsContent extends NdFrameInnerContent {

	/**
	 * Rows are matched by view identity against the fields set in bindView, and a tap on any other
	 * view does nothing. Every popCategory call passes null params.
	 */
	class ItemClickListener implements OnClickListener {

		private ItemClickListener() {

		}

		@Override
		public void onClick(View v) {
			if (v == accountSwitchItem) {
				ActivityRouter.popCategory(1108, null);
			} else if (v == accountBindItem) {
				ActivityRouter.popCategory(1102, null);
			}

			else if (v == realNameItem) {
				ActivityRouter.popCategory(1110, null);
			}

			else if (v == privacyItem) {
				ActivityRouter.popCategory(1114, null);
			} else if (v == feedbackItem) {
				ActivityRouter.popCategory(1113, null);
			} else if (v == helpItem) {
				// The help row opens the feedback menu (page 5004) through FeedbackMenuPage.clearNotice().
				FeedbackMenuPage.clearNotice();
			} else if (v == aboutItem) {
				ActivityRouter.popCategory(1119, null);
			} else if (v == protectionItem) {
				AppUpdateView.openUpdatePage();
			} else if (v == logoutItem) {
				// Logout does nothing by itself here. confirmSwitchAccount picks a dialog, and the
				// real work runs only from that dialog's positive button.
				confirmSwitchAccount();
			}
		}
	}

	protected View accountSwitchItem;
	private TextView statusText;

	protected View accountBindItem;

	protected View realNameItem;

	protected View privacyItem;

	protected View feedbackItem;

	private View helpItem;
	private View aboutItem;

	private View logoutItem;

	private View protectionItem;

	public AccountSettingsContent(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		refreshPending = true;

		focused = false;
		secondaryTitle = getContext().getString(
				ResourceIds.StringIds.account_settings_title);
		hasTitle = false;
		name = null;
		clickListener = null;

		allowBack = true;
		scrollable = true;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.account_settings, null);
	}

	@Override
	protected void bindView(View view) {
		// One listener instance is shared by all nine rows. Each row field must be assigned below
		// before a click on that row can match a branch.
		ItemClickListener itemClickListener = new ItemClickListener();

		accountSwitchItem = view
				.findViewById(ResourceIds.Id.account_switch_item);
		accountSwitchItem.setOnClickListener(itemClickListener);

		accountBindItem = view.findViewById(ResourceIds.Id.account_bind_item);
		accountBindItem.setOnClickListener(itemClickListener);

		realNameItem = view.findViewById(ResourceIds.Id.real_name_item);
		realNameItem.setOnClickListener(itemClickListener);

		privacyItem = view.findViewById(ResourceIds.Id.privacy_item);
		privacyItem.setOnClickListener(itemClickListener);

		feedbackItem = view.findViewById(ResourceIds.Id.feedback_item);
		feedbackItem.setOnClickListener(itemClickListener);

		helpItem = view.findViewById(ResourceIds.Id.help_item);
		helpItem.setOnClickListener(itemClickListener);

		aboutItem = view.findViewById(ResourceIds.Id.about_item);
		aboutItem.setOnClickListener(itemClickListener);

		// statusText gets no click listener; it only shows the version string that updateContent
		// sets.
		statusText = (TextView) view.findViewById(ResourceIds.Id.settings_version_text);

		protectionItem = view.findViewById(ResourceIds.Id.protection_item);
		protectionItem.setOnClickListener(itemClickListener);

		logoutItem = view.findViewById(ResourceIds.Id.logout_item);
		logoutItem.setOnClickListener(itemClickListener);
	}

	@Override
	protected void updateContent(boolean naviTo, int updateMode) {
		// This runs on every update, navigation or not, and needs statusText to have been bound
		// already.
		statusText.setText(ServiceClient.getInstance().getVersion());
	}

	private void switchAccount() {
		PlatformFacade platformFacade = PlatformFacade.getInstance();

		platformFacade.logout(1, getContext());
		ActivityRouter.onLoginStateChanged(false);
		NdMiscCallbackListener
				.onSwitchAccount(-4);
	}

	private void confirmSwitchAccount() {
		// When a restart is required on switching accounts, the restart dialog replaces the switch
		// dialog entirely and nothing else runs.
		if (NdCommplatform.getInstance().isRestartWhenSwitchAccount()) {
			showRestartDialog();
			return;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getContext());
		alertDialogBuilder.setTitle(getContext().getResources().getString(
				ResourceIds.StringIds.switch_account_title));
		alertDialogBuilder.setMessage(getContext().getResources().getString(
				ResourceIds.StringIds.switch_account_message));

		alertDialogBuilder.setPositiveButton(getContext().getResources()
				.getString(ResourceIds.StringIds.switch_account_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The host is told with -50 before the session is cleared and the login
						// state is set false. switchAccountAndRefresh runs last, with this page.
						NdMiscCallbackListener.onSwitchAccount(-50);

						PlatformFacade platformFacade = PlatformFacade
								.getInstance();
						platformFacade.clearSession();

						ServiceClient serviceClient = ServiceClient.getInstance();
						serviceClient.setLoginState(getContext(), false);

						ActivityRouter
								.switchAccountAndRefresh(AccountSettingsContent.this);

					}
				});
		alertDialogBuilder.setNegativeButton(getContext().getResources()
				.getString(ResourceIds.StringIds.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		// setCanceledOnTouchOutside is applied to the dialog that show() returns, so a tap outside
		// does not close it; only the buttons or the back key do.
		AlertDialog dlg = alertDialogBuilder.show();
		dlg.setCanceledOnTouchOutside(false);
	}

	private void showRestartDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getContext());
		alertDialogBuilder.setTitle(getContext().getResources().getString(
				ResourceIds.StringIds.switch_account_title));
		alertDialogBuilder.setMessage(getContext().getResources().getString(
				ResourceIds.StringIds.restart_message));

		alertDialogBuilder.setPositiveButton(getContext().getResources()
				.getString(ResourceIds.StringIds.restart_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// Unlike the switch path, this path does not call clearSession. The host
						// gets -51, the login state is set false, and then DeviceUtil restarts the
						// app.
						NdMiscCallbackListener.onSwitchAccount(-51);

						ServiceClient serviceClient = ServiceClient.getInstance();
						serviceClient.setLoginState(getContext(), false);
						DeviceUtil.restartApp(getContext());
					}
				});
		alertDialogBuilder.setNegativeButton(getContext().getResources()
				.getString(ResourceIds.StringIds.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog dlg = alertDialogBuilder.show();
		dlg.setCanceledOnTouchOutside(false);
	}

	public static void openAccountSettings(Context context) {
		ActivityRouter.startViewWithCallback(context, 4, 5, null);
	}

}
