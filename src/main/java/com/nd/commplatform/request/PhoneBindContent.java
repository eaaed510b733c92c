/*
 * Page that binds a phone number to an account in two steps: the send button requests an SMS code
 * for the account and phone through bindAccountPhone, and the form's button sends that code
 * through submitPhoneCode. Each step validates the fields, disables its button and shows loading;
 * the callbacks re-enable the button, clear loading and give result -25004 its own toast. The
 * account field is pre-filled from a ContentParams entry stored under 10005 by the static
 * cacheAccount, which also pops category 4005. After a successful bind the account is passed on
 * through SetPasswordContent.cacheAccount.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class PhoneBindContent extends NdFrameInnerContent {
	
	private EditText accountEdit;
	private EditText phoneEdit;
	private EditText codeEdit;
	private View sendCodeButton;
	private TextView countdownText;
	private View submitButton;
	
	private Handler countdownHandler;
	private int countdownSeconds = 40;
	/**
	 * Last account read from the 10005 entry; it keeps its earlier value when no entry is waiting.
	 */
	private String cachedAccount;
	
	public PhoneBindContent(Context context) {
		super(context);
	}
	
	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(R.string.np_secondarytitle_phone_bind);
		hasTitle = false;
		name = "";
		clickListener = null;
		allowBack = false;
		scrollable = true;

	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.np_phone_bind, null);
	}
	
	@Override
	protected void bindView(View contentView) {
		accountEdit = (EditText) contentView.findViewById(R.id.np_phone_bind_account);
		phoneEdit = (EditText) contentView.findViewById(R.id.np_phone_bind_phone);
		codeEdit = (EditText) contentView.findViewById(R.id.np_phone_bind_code);
		sendCodeButton = contentView.findViewById(R.id.np_phone_bind_sendcode);
		sendCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The send-code button runs submit, which requests the SMS code; the form's own
				// button runs submitCode.
				submit();
			}
		});
		countdownText = (TextView) contentView.findViewById(R.id.np_phone_bind_countdown);
		submitButton = contentView.findViewById(R.id.np_phone_bind_button);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				submitCode();
			}
		});
	}
	
	@Override
	protected void updateContent(boolean newValue, int preValue) {
		clearFocus();
		// Only when updateContent gets true is the cached account read and written into the
		// account field.
		if (newValue == true) {
			restoreAccount();
			accountEdit.setText(cachedAccount);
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
		final String account = accountEdit.getText().toString();
		if (!isAccountNotEmpty(account)) {
			return;
		}
		String phone = phoneEdit.getText().toString();
		if (!isPhoneNumberValid(phone)) {
			return;
		}
		// 点击发送验证码时要求验证码自动获取焦点
		codeEdit.requestFocus();
		// Disabled during the request; on success startCountdown keeps it disabled until the
		// countdown ends.
		sendCodeButton.setEnabled(false);
		
		NdCallbackListener<Object> listener = new NdCallbackListener<Object>() {
			@Override
			public void callback(int code, Object t) {
				sendCodeButton.setEnabled(true);
				setLoading(false);
				switch (code) {
				// -25004 gets the network-id error toast; other non-zero codes go to
				// showErrorToast.
				case -25004:
					ToastHelper.showToastByResId(getContext(),
							R.string.np_network_id_error);
					break;
				case 0:
					Toast.makeText(getContext(), R.string.np_sms_sendover, 1)
							.show();
					startCountdown();
					break;
				default:
					ToastHelper.showErrorToast(this, getContext(), code);
				}
			}
		};
		addListener(listener);
		setLoading(true);
		ServiceClient.getInstance().bindAccountPhone(account, phone,
				getContext(), listener);
	}
	
	private void startCountdown() {
		sendCodeButton.setEnabled(false);
		countdownText.setVisibility(View.VISIBLE);
		// Same countdown as the change-phone page: shows 40 down to 1 at one-second steps, then
		// re-enables sending and resets the count to 40.
		countdownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (countdownSeconds > 0) {
					countdownText.setText(getContext().getString(
							R.string.np_countdown_resend, countdownSeconds));
					countdownHandler.sendMessageDelayed(new Message(), 1000);
					--countdownSeconds;
				} else {
					sendCodeButton.setEnabled(true);
					countdownText.setVisibility(View.INVISIBLE);
					countdownSeconds = 40;
				}
			}
		};
		countdownHandler.sendMessage(new Message());
	}
	
	private void submitCode() {
		// Checks run in field order, account then phone then code, and stop at the first failure
		// with its toast.
		final String account = accountEdit.getText().toString();
		if (!isAccountNotEmpty(account)) {
			return;
		}
		String phone = phoneEdit.getText().toString();
		if (!isPhoneNumberValid(phone)) {
			return;
		}
		String code = codeEdit.getText().toString();
		if (!isCodeNotEmpty(code)) {
			return;
		}
		
		submitButton.setEnabled(false);
		NdCallbackListener<Object> listener = new NdCallbackListener<Object>() {
			@Override
			public void callback(int code, Object t) {
				submitButton.setEnabled(true);
				setLoading(false);
				switch (code) {
				case -25004:
					ToastHelper.showToastByResId(getContext(),
							R.string.np_network_id_error);
					break;
				case 0:
					// 已成功绑定手机，进入下一个设置密码页面
					SetPasswordContent.cacheAccount(account);
					break;
				default:
					ToastHelper.showErrorToast(this, getContext(), code);
				}
			}
		};
		addListener(listener);
		setLoading(true);
		ServiceClient.getInstance().submitPhoneCode(account, code, phone,
				getContext(), listener);
	}
	
	/**
	 * Reads the entry once: unregistering it means a later visit with no new cacheAccount call
	 * keeps the old cachedAccount.
	 */
	private void restoreAccount() {
		ContentParams params = ActivityRouter
				.getCallback(10005);
		if (params != null) {
			cachedAccount = (String) params.getExtra("account");
			ActivityRouter.unregisterCallback(params);
		}
	}
	
	private boolean isCodeNotEmpty(String code) {
		// Whitespace-only input counts as empty; the account check below works the same way.
		if (TextUtils.isEmpty(code.trim())) {
			ToastHelper.showToastByResId(getContext(),
					R.string.np_phone_code_empty);
			return false;
		}
		return true;
	}
	
	private boolean isAccountNotEmpty(String account) {
		if (TextUtils.isEmpty(account.trim())) {
			ToastHelper.showToastByResId(getContext(),
					R.string.np_tip_account_empty);
			return false;
		}
		return true;
	}
	
	private boolean isPhoneNumberValid(String phone) {
		phone = phone.trim();
		if (TextUtils.isEmpty(phone)) {
			ToastHelper.showToastByResId(getContext(),
					R.string.np_phone_bind_empty);
			return false;
		}
		// Trimmed input must be exactly 11 ASCII digits, so " 12345678901 " passes and
		// "123-4567-8901" fails.
		boolean valid = phone.length() == 11;
		for (int i = 0; i < phone.length(); ++i) {
			if (phone.charAt(i) < '0' || phone.charAt(i) > '9') {
				valid = false;
				break;
			}
		}
		if (!valid) {
			ToastHelper.showToastByResId(getContext(),
					R.string.np_phone_bind_invalid);
			return false;
		}
		return true;
	}
	
	/**
	 * Stores the account under key 10005, where restoreAccount looks for it, then pops category
	 * 4005 with those params.
	 */
	public static void cacheAccount(String account) {
		ContentParams cachedParams = new ContentParams(
				10005);
		cachedParams.putExtra("account", account);
		ActivityRouter.popCategory(4005, cachedParams);
	}
}
