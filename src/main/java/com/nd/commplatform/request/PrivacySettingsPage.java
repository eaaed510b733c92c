/*
 * Privacy settings page with two controls: three exclusive rows that choose who may add the user
 * as a friend, and a toggle for the pay password. An internal visit hides all three check marks
 * and queries the current permission; the query's callback shows the matching mark, sets the
 * toggle and caches the result. Taps on a row or the toggle go through ToggleClickListener, which
 * either saves the friend option at once or runs the pay-password flow through dialogs that end in
 * notifyLoading. The save button sends both settings together. The visible check mark is the only
 * record of the chosen option, and getSelectedOption reads it back.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NDCanPayPassword;
import com.nd.commplatform.entry.NdAddFriendPermission;
import com.nd.commplatform.entry.NdPermission;
import com.nd.commplatform.widget.NdFrameInnerContent;

/**
 * 隐私设置界面
 */
public class PrivacySettingsPage extends NdFrameInnerContent {
	
	/**
	 * Keys passed to replaceListener: the query, settings saves and setting the pay password each
	 * use their own key.
	 */
	private static final int QUERY_TYPE = 1;
	private static final int UPDATE_TYPE = 2;
	private static final int PASSWORD_TYPE = 3;
	
	/**
	 * The rows receive the clicks; the matching check views below only show which option is
	 * selected.
	 */
	protected View allowAllRow;
	protected View verifyRow;
	protected View denyRow;
	protected View allowAllCheck;
	protected View verifyCheck;
	protected View denyCheck;
	
	private CompoundButton payPasswordToggle;
	/**
	 * Set by the loadPermissions callback; while it is null, tapping a row does nothing.
	 */
	private NdPermission cachedPermission;
	
	public PrivacySettingsPage(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(R.string.privacy_settings_title);
		hasTitle = false;
		name = getContext().getString(R.string.privacy_settings_save);
		clickListener = new ApplyPermissionListener();
		allowBack = false;
		scrollable = true;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.privacy_settings, null);
	}

	@Override
	protected void bindView(View view) {
		ToggleClickListener listener = new ToggleClickListener();
		
		allowAllRow = view.findViewById(R.id.allow_all_row);
		allowAllRow.setOnClickListener(listener);
		verifyRow = view.findViewById(R.id.verify_row);
		verifyRow.setOnClickListener(listener);
		denyRow = view.findViewById(R.id.deny_row);
		denyRow.setOnClickListener(listener);
		allowAllCheck = view.findViewById(R.id.allow_all_check);
		verifyCheck = view.findViewById(R.id.verify_check);
		denyCheck = view.findViewById(R.id.deny_check);
		
		payPasswordToggle = (CompoundButton)view.findViewById(R.id.pay_password_toggle);
        payPasswordToggle.setOnClickListener(listener);	
	}

	@Override
	protected void updateContent(boolean internal, int visitId) {
		// All marks start hidden, so until the query returns, getSelectedOption finds nothing and
		// a save sends option 1.
		allowAllCheck.setVisibility(View.GONE);
		verifyCheck.setVisibility(View.GONE);
		denyCheck.setVisibility(View.GONE);
		
		// Only internal visits query the server again.
		if (internal) {
			loadPermissions();
		}		
	}
	
	/**
	 * Saves only the pay-password flag: true is sent as 1 and false as 0. On failure the toggle is
	 * set back to !boolValue, so the box again shows the state it had before this save.
	 */
	private void notifyLoading(final boolean boolValue) {
		// 保存权限设置
		NdCallbackListener listener = new NdCallbackListener() {
			
			public void onToggleResult(int responseCode, NdPermission permission) {
				setLoading(false);
				
				if (0 == responseCode) {
					ToastHelper.showToastByResId(getContext(), R.string.settings_saved);
					
				} else {
					payPasswordToggle.setChecked(!boolValue);
					ToastHelper.showErrorToast(this, getContext(), responseCode);
				}
			}

			@Override
			public void callback(int responseCode, Object data) {
				onToggleResult(responseCode, (NdPermission) data);
			}
		};
		
		// Loading is cleared before the listener is swapped under UPDATE_TYPE and set again just
		// before the request; the callback's setLoading(false) ends it.
		setLoading(false);
		replaceListener(UPDATE_TYPE, listener, true);
		setLoading(true);
		
		NDCanPayPassword password = new NDCanPayPassword(boolValue ? 1 : 0);
		ServiceClient.getInstance().updatePayPassword(password, getContext(), listener);
	}
	
	/**
	 * Handles a tap on one of the three rows: it shows that row's mark and saves only the
	 * add-friend option at once. A view that matches none of the rows leaves all marks hidden,
	 * which getSelectedOption reports as null and the request sends as 1.
	 */
	private void selectAddFriendOption(View view) {
		if (null == cachedPermission) {
			return;
		}
		
		View target = null;
		if (view == allowAllRow) {
			target = allowAllCheck;
		} else if (view == verifyRow) {
			target = verifyCheck;
		} else if (view == denyRow) {
			target = denyCheck;
		}
		
		showOption(target);
		
		// 保存权限设置
		NdCallbackListener listener = new NdCallbackListener() {
			
			public void onOptionResult(int responseCode, NdPermission permission) {
				setLoading(false);
				
				if (0 == responseCode) {
					ToastHelper.showToastByResId(getContext(), R.string.settings_saved);
					
				} else {
					ToastHelper.showErrorToast(this, getContext(), responseCode);
				}
			}

			@Override
			public void callback(int responseCode, Object data) {
				onOptionResult(responseCode, (NdPermission) data);
			}
		};
		
		setLoading(false);
		replaceListener(UPDATE_TYPE, listener, true);
		setLoading(true);

		// Mapping: allow all gives 0, deny gives 2, and verify or no selection gives 1;
		// loadPermissions reads the same codes back.
		View selected = getSelectedOption();
		int canAddFriend = 1;
		if (selected == allowAllCheck) {
			canAddFriend = 0;
		} else if (selected == denyCheck) {
			canAddFriend = 2;
		} else {
			canAddFriend = 1;
		}
		
		NdPermission request = new NdPermission();
		NdAddFriendPermission addFriendPermisson = new NdAddFriendPermission();
		addFriendPermisson.setCanAddFriend(canAddFriend);
		request.setAddFriendPermission(addFriendPermisson);
		
		ServiceClient.getInstance().updatePermission(request, getContext(), listener);
	}
	
	/**
	 * Hides every mark, then shows target if one is given, so at most one mark is visible after
	 * each call.
	 */
	private void showOption(View target) {
		allowAllCheck.setVisibility(View.GONE);
		verifyCheck.setVisibility(View.GONE);
		denyCheck.setVisibility(View.GONE);
		
		if (null == target) {
			return;
		}
		
		target.setVisibility(View.VISIBLE);
	}

	/**
	 * Save-button handler. Unlike selectAddFriendOption, it sends the friend option and the toggle
	 * state in one request, and on success it also clears the router history.
	 */
	class ApplyPermissionListener implements View.OnClickListener {

		private ApplyPermissionListener() {
		}

		@Override
		public void onClick(View v) {
			View selected = getSelectedOption();
			
			int canAddFriend = 1;
			if (selected == allowAllCheck) {
				canAddFriend = 0;
			} else if (selected == denyCheck) {
				canAddFriend = 2;
			} else {
				canAddFriend = 1;
			}
			
			NdPermission request = new NdPermission();
			NdAddFriendPermission addFriendPermisson = new NdAddFriendPermission();
			addFriendPermisson.setCanAddFriend(canAddFriend);
			request.setAddFriendPermission(addFriendPermisson);
			// A checked toggle sends 1 and an unchecked one sends 0, the same encoding as
			// notifyLoading.
			request.setCanPayPassword(new NDCanPayPassword(payPasswordToggle.isChecked() ? 1 : 0));
			
			// 提交设置请求
			NdCallbackListener listener = new NdCallbackListener() {
				
				public void onApplyResult(int responseCode, NdPermission permission) {
					setLoading(false);
					
					if (0 == responseCode) {
						ToastHelper.showToastByResId(getContext(), R.string.settings_saved);
						ActivityRouter.clearHistory(null);
						
					} else {
						ToastHelper.showErrorToast(this, getContext(), responseCode);
					}
				}

				@Override
				public void callback(int responseCode, Object data) {
					onApplyResult(responseCode, (NdPermission) data);
				}
			};
			
			setLoading(false);
			replaceListener(UPDATE_TYPE, listener, true);
			setLoading(true);
			ServiceClient.getInstance().updatePermission(request, getContext(), listener);
		}
	}
	
	/**
	 * Returns the first visible mark, checking allow all, then verify, then deny; returns null
	 * when all three are hidden.
	 */
	private View getSelectedOption() {
		if (allowAllCheck.getVisibility() == View.VISIBLE) {
			return allowAllCheck;
			
		} else if (verifyCheck.getVisibility() == View.VISIBLE) {
			return verifyCheck;
			
		} else if (denyCheck.getVisibility() == View.VISIBLE) {
			return denyCheck;
		}
		
		return null;
	}
	
	/**
	 * Shared by the three rows and the toggle; any clicked view other than the toggle is handled
	 * as a row.
	 */
	class ToggleClickListener implements View.OnClickListener {

		private ToggleClickListener() {
		}

		@Override
		public void onClick(View v) {
			if (v == payPasswordToggle) {
				// The click has already toggled the box: back to the state the checks below read.
				payPasswordToggle.setChecked(!payPasswordToggle.isChecked());
				// 设置/关闭手机支付密码
				if (!payPasswordToggle.isChecked()) {
					// Reached when the box was unchecked before the click: it is checked again and
					// true is saved through notifyLoading, with no dialog.
					payPasswordToggle.setChecked(!payPasswordToggle.isChecked());
					notifyLoading(payPasswordToggle.isChecked());
				} else {
					// 判断玩币密码是否已设置
					if (!ServiceClient.getInstance().hasPayPassword()) {
						// Reached when the box was checked before the click: if no pay password is
						// stored, the set-password dialog opens, otherwise the verify dialog; the
						// box changes only after that dialog's request succeeds.
						showSetPasswordDialog();
					} else {
						showVerifyPasswordDialog();
					}
				}
				
			} else {
				selectAddFriendOption(v);
			}
		}
	}
	
	/**
	 * Queries the current permissions. On success, the add-friend code picks the mark (0 allow
	 * all, 2 deny, anything else verify), and a pay-password value of 1 checks the toggle. A
	 * successful response with null data returns early and leaves cachedPermission unchanged. On
	 * an error response, the data, which may be null, is still cached after the toast.
	 */
	private void loadPermissions() {
		NdCallbackListener listener = new NdCallbackListener() {
			
			public void onLoadResult(int responseCode, NdPermission permission) {
				setLoading(false);
				
				if (0 == responseCode) {
					if (null == permission) {
						return;
					}
					
					NdAddFriendPermission canAddFriend = permission.getAddFriendPermission();
					if (null != canAddFriend) {
						// Example: code 2 skips the first if, matches the second and shows
						// denyCheck; code 5 matches neither and keeps verifyCheck.
						View selected = verifyCheck;
						if (canAddFriend.getCanAddFriend() == 0) {
							selected = allowAllCheck;
						} 
						
						if (canAddFriend.getCanAddFriend() == 2) {
							selected = denyCheck;
						}
						
						showOption(selected);						
					}

					// 设置玩币密码
					if (null != permission.getCanPayPassword()) {
						payPasswordToggle.setChecked(permission.getCanPayPassword().value() == 1);
					}
					
				} else {
					ToastHelper.showErrorToast(this, getContext(), responseCode);					
				}
				
				// 更新本地设置
				cachedPermission = permission;
			}

			@Override
			public void callback(int responseCode, Object data) {
				onLoadResult(responseCode, (NdPermission) data);
			}
		};
		
		setLoading(false);
		replaceListener(QUERY_TYPE, listener, true);
		setLoading(true);
		ServiceClient.getInstance().queryPermission(getContext(), listener);
	}
	
	/**
	 * Dialog for creating a pay password. The input must be non-empty and pass isValidPassword,
	 * and is then sent through updateCredentials with a null account. On success, the pay password
	 * is marked enabled, the toggle flips, notifyLoading saves the new state, and the dialog is
	 * cancelled.
	 */
	private void showSetPasswordDialog() {
		LayoutInflater factory = LayoutInflater.from(getContext());
		final View dialogView = factory.inflate(R.layout.password_input_dialog, null);
		TextView message = (TextView)dialogView.findViewById(R.id.password_dialog_message);
		message.setText(R.string.set_pay_password_hint);
		final EditText input = (EditText)dialogView.findViewById(R.id.password_dialog_input);
		// Masks the typed characters as a password field.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int whichButton) {
				String newPassword = input.getText().toString();
				if (null == newPassword || 0 == newPassword.length()) {
					ToastHelper.showToast(getContext(), getContext().getString(R.string.set_pay_password_empty));
					return;
				}
				
				if (!DeviceUtil.isValidPassword(newPassword)) {
					ToastHelper.showToastByResId(getContext(), R.string.pay_password_invalid);
						return;
				}
					
				NdCallbackListener listener = new NdCallbackListener() {

					@Override
					public void callback(int responseCode, Object data) {
						setLoading(false);

						if (0 == responseCode) {
							// 开通玩币支付
							ServiceClient.getInstance().setPayPasswordEnabled(true);
							
							payPasswordToggle.setChecked(!payPasswordToggle.isChecked());
							notifyLoading(payPasswordToggle.isChecked());
							dialog.cancel();

						} else {
							ToastHelper.showErrorToast(this, getContext(), responseCode);
						}
					}
				};
	
				setLoading(false);
				replaceListener(PASSWORD_TYPE, listener, true);
				setLoading(true);
	
				ServiceClient.getInstance().updateCredentials(null, newPassword, getContext(), listener);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		// Touches outside the dialog do not cancel it.
		Dialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Dialog for checking the existing pay password. The service's pay-password state is reset
	 * before the input is read, even when the input turns out to be empty. A correct password
	 * flips the toggle and notifyLoading saves the new state.
	 */
	private void showVerifyPasswordDialog() {

		LayoutInflater factory = LayoutInflater.from(getContext());
		final View dialogView = factory.inflate(R.layout.password_input_dialog, null);
		TextView message = (TextView)dialogView.findViewById(R.id.password_dialog_message);
		message.setText(R.string.verify_pay_password_hint);
		final EditText editText = (EditText)dialogView.findViewById(R.id.password_dialog_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int whichButton) {
				ServiceClient.getInstance().resetPayPasswordState();
				String password = editText.getText().toString();
				if (TextUtils.isEmpty(password)) {
					ToastHelper.showToast(getContext(), getContext().getString(R.string.verify_pay_password_empty));
					return;
				}
				
				NdCallbackListener listener = new NdCallbackListener() {
					@Override
					public void callback(int responseCode, Object data) {
						setLoading(false);

						if (0 == responseCode) {
							// 关闭玩币支付
							payPasswordToggle.setChecked(!payPasswordToggle.isChecked());
							notifyLoading(payPasswordToggle.isChecked());
							dialog.cancel();
						} else {
							ToastHelper.showErrorToast(this, getContext(), responseCode);
						}
					}
				};

				// No listener is passed to replaceListener here; the listener goes straight to
				// verifyPayPassword.
				setLoading(false);
				
				setLoading(true);
				// 校验玩币支付密码是否正确
				ServiceClient.getInstance().verifyPayPassword(password, getContext(), listener);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		Dialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Static entry point that asks ActivityRouter to start a view with a callback and a null
	 * payload.
	 */
	public static void openPermissionSettings(Context context) {
		ActivityRouter.startViewWithCallback(context, 4, 1110, null);    
	}	
}
