/*
 * Form that binds an account from an account and a password field. setupView sets the title-bar
 * action: it checks that both fields are non-blank, calls bindAccount and shows a toast for any
 * nonzero error code. openForm routes to category 115 with no params, and updateContent does
 * nothing because the form loads no data.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class BindAccountContent extends NdFrameInnerContent {
	
	private EditText accountInput;
	private EditText passwordInput;
	
	public BindAccountContent(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(ResourceIds.Layout.bindAccount, null);
	}

	@Override
	protected void bindView(View contentView) {
		accountInput = (EditText)findViewById(ResourceIds.Id.accountInput);
		passwordInput = (EditText)findViewById(ResourceIds.Id.passwordInput);
	}

	@Override
	protected void updateContent(boolean firstLoad, int page) {
		
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(ResourceIds.StringIds.bindAccountTitle);
		hasTitle = true;
		name = getContext().getString(ResourceIds.StringIds.bindAccountAction);
		clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				String accountText = accountInput.getText().toString();
				String passwordText = passwordInput.getText().toString();
				// Empty or whitespace-only input shows a toast and stops; the password is checked
				// only once the account passes.
				if (accountText == null || accountText.trim().equals("".trim())) {
					ToastHelper.showToastByResId(getContext(), ResourceIds.StringIds.accountEmpty);
					return;
				}
				
				if (passwordText == null || passwordText.trim().equals("".trim())) {
					ToastHelper.showToastByResId(getContext(), ResourceIds.StringIds.passwordEmpty);
					return;
				}
				
				// Only failures get feedback here; a zero code leaves the form as it is.
				NdCallbackListener<Object> bindCallback = new NdCallbackListener<Object>() {
					
					@Override
					public void callback(int errCode, Object data) {
						if (errCode != 0) {
							ToastHelper.showErrorToast(this,getContext(), errCode);
						}
					}
				};
				// Registered with the base content before the bind request is sent.
				addListener(bindCallback);
				ServiceClient.getInstance().bindAccount(1, accountText, passwordText, false,
						getContext(), bindCallback);
			}
		};
		allowBack = true;
		scrollable = true;
	}
	
	public static void openForm() {
		ActivityRouter.popCategory(115, null);
	}
}
