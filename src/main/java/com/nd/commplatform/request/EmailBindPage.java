/*
 * Binds an email address to an account. setupView configures the frame and makes SubmitListener
 * the handler for its button. createView inflates the email_bind layout, and bindView captures the
 * two inputs that SubmitListener reads. SubmitListener checks both inputs and sends them through
 * ServiceClient.updateCredentials. Its callback clears the loading state, then either refreshes
 * the account state and clears the router history, or shows the error.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class EmailBindPage extends NdFrameInnerContent {
	
	/**
	 * Key passed to replaceListener together with the submit request's listener.
	 */
	private static final int BIND_TYPE = 1;
	
	protected EditText accountField;
	protected EditText emailField;
	
	public EmailBindPage(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(R.string.email_bind_title);
		hasTitle = true;
		name = getContext().getString(R.string.email_bind_submit);
		clickListener = new SubmitListener();
		allowBack = false;
		scrollable = true;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.email_bind, null);
	}

	@Override
	protected void bindView(View view) {
		accountField = (EditText) view.findViewById(R.id.email_bind_account_input);
		emailField = (EditText) view.findViewById(R.id.email_bind_email_input);
	}

	@Override
	protected void updateContent(boolean internal, int visitId) {
	}
	
	class SubmitListener implements View.OnClickListener {

		private SubmitListener() {
		}

		@Override
		public void onClick(View v) {			
			// The email input is held in password and is checked with the same empty and
			// isValidPassword rules as a password before it is sent.
			String username = accountField.getText().toString();
			String password = emailField.getText().toString();
			
			if (null == username || 0 == username.length()) {
				ToastHelper.showToastByResId(getContext(), R.string.account_empty);
				return;
			}
			
			if (null == password || 0 == password.length()) {
				ToastHelper.showToastByResId(getContext(), R.string.password_empty);
				return;
			}
			
			// An empty account stops at the first check, an empty email at the second, and a value
			// that isValidPassword rejects at the third; only input that passes all three reaches
			// the request.
			if (!DeviceUtil.isValidPassword(password)) {
				ToastHelper.showToastByResId(getContext(), R.string.password_invalid);
				return;
			}
			
			// 更新凭证
			NdCallbackListener listener = new NdCallbackListener() {

				@Override
				public void callback(int responseCode, Object data) {
					setLoading(false);
					
					// Response code 0 is success; any other code goes to the error toast.
					if (0 == responseCode) {
						ServiceClient.getInstance().updateAccountState(false, getContext());
						ToastHelper.showToastByResId(getContext(), R.string.email_bind_success);
					
						// 返回管理界面
						ActivityRouter.clearHistory(null);
						
					} else {
						ToastHelper.showErrorToast(this, getContext(), responseCode);
					}
				}
			};
			
			// Loading is cleared, the listener is swapped under BIND_TYPE, and loading is turned
			// back on just before the request, so the callback's setLoading(false) is what ends
			// it.
			EmailBindPage.this.setLoading(false);
			EmailBindPage.this.replaceListener(BIND_TYPE, listener, true);
			EmailBindPage.this.setLoading(true);
			ServiceClient.getInstance().updateCredentials(username, password, getContext(), listener);
		}
	}
}
