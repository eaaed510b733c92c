/*
 * Sets a new password, entered twice, for the account handed over through ContentParams key 10004;
 * the phone-bind page calls cacheAccount after a successful bind. cacheAccount stores that account
 * and calls setCategoryFlag on category 4006, and restoreAccount reads and unregisters it when
 * updateContent gets true. submit sends whatever account was restored last.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class SetPasswordContent extends NdFrameInnerContent {
	
	/**
	 * Read as the password by submit; confirmEdit holds the repeated entry.
	 */
	private EditText accountEdit;
	private EditText confirmEdit;
	private View submitButton;
	
	/**
	 * Null until a 10004 entry is restored; kept across visits when no new entry is waiting.
	 */
	private String account;
	
	public SetPasswordContent(Context context) {
		super(context);
	}
	
	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(
				R.string.np_secondarytitle_setpassword);
		hasTitle = false;
		name = "";
		clickListener = null;
		allowBack = false;
		scrollable = true;
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.np_setpassword, null);
	}
	
	@Override
	protected void bindView(View contentView) {
		accountEdit = (EditText) contentView.findViewById(R.id.np_password_text);
		confirmEdit = (EditText) contentView.findViewById(R.id.np_password_text2);
		submitButton = contentView.findViewById(R.id.np_password_button);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});
	}
	
	@Override
	protected void updateContent(boolean newValue, int preValue) {
		clearFocus();
		if (newValue == true) {
			restoreAccount();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
	public NdFrameInnerContent selectPage(int index) {
		return super.selectPage(index);
	}
	
	private void submit() {
		String password = accountEdit.getText().toString();
		// The format is checked by DeviceUtil.isValidPassword before the two entries are compared.
		if (!DeviceUtil.isValidPassword(password)) {
			ToastHelper.showToastByResId(getContext(),
					R.string.np_tip_password_invalid);
			return;
		}
		// compareTo returns 0 only for identical strings, so any difference, including case or
		// trailing spaces, counts as a mismatch.
		if (password.compareTo(confirmEdit.getText().toString()) != 0) {
			ToastHelper.showToastByResId(getContext(),
					R.string.np_tip_password_mismatched);
			return;
		}

		submitButton.setEnabled(false);
		NdCallbackListener<String> listener = new NdCallbackListener<String>() {
			public void callback(int code, String data) {
				submitButton.setEnabled(true);
				setLoading(false);
				switch (code) {
				case 0:
					ToastHelper.showToastByResId(getContext(),
							R.string.np_set_password_over);
					ActivityRouter.clearHistory(null);
					break;
				default:
					// A non-null data string from the server is shown as is; otherwise the error
					// code picks the message.
					if (data != null) {
						ToastHelper.showToast(getContext(), data);
					} else {
						ToastHelper.showErrorToast(this, getContext(), code);						
					}
				}
			}
		};
		addListener(listener);
		setLoading(true);
		ServiceClient.getInstance().setPassword(account, password,
				getContext(), listener);
	}

	public static void cacheAccount(String account) {
		ContentParams cachedParams = new ContentParams(10004);
		cachedParams.putExtra("account", account);
		ActivityRouter.setCategoryFlag(4006, false, cachedParams);
	}

	private void restoreAccount() {
		ContentParams params = ActivityRouter
				.getCallback(10004);
		if (params != null) {
			account = (String) params.getExtra("account");
			ActivityRouter.unregisterCallback(params);
		}
	}
}
