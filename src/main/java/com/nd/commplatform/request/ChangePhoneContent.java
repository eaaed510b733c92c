/*
 * Page for changing the phone bound to the account: it shows the currently bound phone, sends an
 * SMS code to a new number and verifies that code. updateContent clears BindPhoneManager's
 * in-progress flag and calls bindPhoneOnce, and the status line is filled once that lookup reports
 * done. sendCode and submit each validate input, disable their button, show loading and call
 * ServiceClient; their callbacks re-enable the button and clear loading before acting on the
 * result code. A successful verification runs the same bindPhoneOnce lookup again, then notifies
 * that the binding changed and clears the router history.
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

public class ChangePhoneContent extends NdFrameInnerContent {
	
	private EditText phoneEdit;
	private EditText codeEdit;
	private View sendCodeButton;
	private TextView countdownText;
	private View submitButton;
	private TextView statusText;
	
	/**
	 * Posts one tick per second while the resend countdown runs.
	 */
	private Handler countdownHandler;
	/**
	 * Seconds left before sending is allowed again; reset to 40 when the countdown ends.
	 */
	private int countdownSeconds = 40;
	
	public ChangePhoneContent(Context context) {
		super(context);
	}
	
	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(
				R.string.np_secondarytitle_reset);
		hasTitle = false;
		name = "";
		clickListener = null;
		allowBack = false;
		scrollable = true;
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.np_reset_password_auth, null);
	}
	
	@Override
	protected void bindView(View contentView) {
		statusText = (TextView) contentView
				.findViewById(R.id.np_reset_password_status);
		statusText.setVisibility(View.GONE);
		phoneEdit = (EditText) contentView
				.findViewById(R.id.np_reset_password_phone);
		codeEdit = (EditText) contentView
				.findViewById(R.id.np_reset_password_captcha);
		sendCodeButton = contentView
				.findViewById(R.id.np_reset_password_sendcode);
		sendCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendCode();
			}
		});
		countdownText = (TextView) contentView
				.findViewById(R.id.np_reset_password_countdown);
		submitButton = contentView
				.findViewById(R.id.np_reset_password_action_button);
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
		setLoading(true);
		// Loading stays on until onDone, which shows the account name and the bound login name in
		// the status line.
		BindPhoneManager.setBindInProgress(false);
		BindPhoneManager.bindPhoneOnce(getContext(),
				new BindPhoneManager.DoneCallback() {
					@Override
					public void onDone() {
						setLoading(false);
						statusText.setVisibility(View.VISIBLE);
						statusText.setText(getContext().getString(
								R.string.np_reset_password_bound_phone,
								ServiceClient.getInstance().getAccountName(),
								BindPhoneManager.getLoginName()));
					}
				});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
	public NdFrameInnerContent selectPage(int index) {
		return super.selectPage(index);
	}
	
	private void sendCode() {
		String phone = phoneEdit.getText().toString();
		if (!isPhoneNumberValid(phone)) {
			return;
		}
		// 点击发送验证码时要求验证码自动获取焦点
		codeEdit.requestFocus();
		// Disabled while the request runs; on success startCountdown disables it again for the
		// countdown.
		sendCodeButton.setEnabled(false);
		
		NdCallbackListener<Object> listener = new NdCallbackListener<Object>() {
			@Override
			public void callback(int code, Object t) {
				sendCodeButton.setEnabled(true);
				setLoading(false);
				switch (code) {
				case 0:
					// Duration 1 is Toast.LENGTH_LONG.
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
		ServiceClient.getInstance().sendPhoneCode(phone,
				getContext(), listener);
	}
	
	private void startCountdown() {
		sendCodeButton.setEnabled(false);
		countdownText.setVisibility(View.VISIBLE);
		// Each message shows the current count, queues the next tick one second later, then
		// decrements. Starting at 40 it shows 40 down to 1; the tick that finds 0 re-enables the
		// button, hides the text and resets the count to 40.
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
	
	private void submit() {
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
				case 0:
					// Loading is turned back on for the follow-up bindPhoneOnce lookup.
					setLoading(true);
					BindPhoneManager.setBindInProgress(false);
					BindPhoneManager.bindPhoneOnce(getContext(),
							new BindPhoneManager.DoneCallback() {
								@Override
								public void onDone() {
									setLoading(false);
									BindPhoneManager
											.notifyBindingChanged(getContext());
									ToastHelper
											.showToastByResId(
													getContext(),
													R.string.np_reset_password_unbind_over);
									ActivityRouter.clearHistory(null);
								}
							});
					break;
				default:
					ToastHelper.showErrorToast(this, getContext(), code);
				}
			}
		};
		addListener(listener);
		setLoading(true);
		ServiceClient.getInstance().verifyPhoneCode(code, phone,
				getContext(), listener);
	}

	private boolean isCodeNotEmpty(String code) {
		// Whitespace-only input counts as empty.
		if (TextUtils.isEmpty(code.trim())) {
			ToastHelper.showToastByResId(getContext(),
					R.string.np_reset_password_captcha_empty);
			return false;
		}
		return true;
	}

	private boolean isPhoneNumberValid(String phone) {
		phone = phone.trim();
		if (TextUtils.isEmpty(phone)) {
			ToastHelper.showToastByResId(getContext(),
					R.string.np_reset_password_phone_empty);
			return false;
		}
		// Accepts exactly 11 ASCII digits after trimming: "12345678901" passes, "1234567890" fails
		// on length and "1234567890a" fails in the digit loop. Empty and invalid input each get
		// their own toast.
		boolean valid = phone.length() == 11;
		for (int i = 0; i < phone.length(); ++i) {
			if (phone.charAt(i) < '0' || phone.charAt(i) > '9') {
				valid = false;
				break;
			}
		}
		if (!valid) {
			ToastHelper.showToastByResId(getContext(),
					R.string.np_reset_password_phone_invalid);
			return false;
		}
		return true;
	}

	public static void popChangePhone() {
		ActivityRouter.popCategory(4003, null);
	}
}
