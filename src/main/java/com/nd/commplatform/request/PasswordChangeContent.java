/*
 * Shows a password-change form with a password field and a confirmation field, and sends the new
 * password through ServiceClient when the frame's submit action is pressed. setupView sets the
 * frame's title and submit label and installs SubmitClickListener; createView inflates the layout,
 * and bindView looks up the two fields that the listener later reads.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class PasswordChangeContent extends NdFrameInnerContent {

	/**
	 * Request key under which the change-password callback is passed to replaceListener before the
	 * request is sent.
	 */
	private static final int REQUEST_CHANGE_PASSWORD = 1;

	public PasswordChangeContent(Context context) {
		super(context);
	}

	protected EditText passwordEdit;
	protected EditText confirmEdit;

	@Override
	protected void setupView() {

		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(ResourceIds.StringIds.changePasswordTitle);
		hasTitle = true;
		name = getContext().getString(ResourceIds.StringIds.submitLabel);
		clickListener = new SubmitClickListener();
		allowBack = false;
		scrollable = true;

	}

	@Override
	protected View createView(LayoutInflater inflater) {

		return inflater.inflate(ResourceIds.Layout.passwordChange, null);
	}

	@Override
	protected void bindView(View contentView) {

		passwordEdit = ((EditText) contentView.findViewById(ResourceIds.Id.passwordEdit));

		confirmEdit = ((EditText) contentView.findViewById(ResourceIds.Id.confirmPasswordEdit));

	}

	@Override
	protected void updateContent(boolean create, int direction) {

	}

	/**
	 * Checks the two entries before sending anything: a mismatch, or a password rejected by
	 * DeviceUtil.isValidPassword, shows a toast and returns without starting a request.
	 */
	class SubmitClickListener implements OnClickListener {

		public void onClick(View v) {

			String password = passwordEdit.getText().toString();
			String pwd = password == null ? "" : password;
			String confirmation = confirmEdit.getText().toString();
			String confirm = confirmation == null ? "" : confirmation;

			if (!confirm.equals(pwd)) {
				ToastHelper.showToastByResId(getContext(),
						ResourceIds.StringIds.passwordMismatch);
				return;
			}

			if (!DeviceUtil.isValidPassword(confirm)) {
				ToastHelper.showToastByResId(getContext(),
						ResourceIds.StringIds.passwordInvalid);
				return;
			}

			// On status 0 the session is marked logged in and refreshed, a confirmation toast is
			// shown and the activity history is cleared; any other status only shows an error
			// toast.
			NdCallbackListener<Object> callbackListener = new NdCallbackListener<Object>() {

				@Override
				public void callback(int status, Object response) {

					setLoading(false);
					if (0 == status) {
						ServiceClient.getInstance().setLoggedIn(
								true);
						ServiceClient.getInstance().refreshSession(
								false, getContext());
						ToastHelper.showToastByResId(getContext(),
								ResourceIds.StringIds.passwordChanged);
						
						ActivityRouter.clearHistory(null);

					} else {
						ToastHelper
								.showErrorToast(this, getContext(), status);
					}

				}

			};
			// Loading is switched off, the new callback is handed to replaceListener, and loading
			// is switched back on before the request starts.
			setLoading(false);
			replaceListener(REQUEST_CHANGE_PASSWORD, callbackListener,	true);
			setLoading(true);

			// The confirmation string is sent; after the equality check above it is the same as
			// the first field.
			ServiceClient.getInstance().changePassword(null, confirm,
					getContext(), callbackListener);

		}
	}

}
