/*
 * Lets the user request a verification code for a phone number and then submit the number with
 * that code to bind it. The number can arrive pre-filled: openBindPhoneInput or
 * openBindPhoneWithNumber stores it in ContentParams under id 10006, and on a forced refresh
 * updateContent reads it back through loadSavedPhone. requestCode sends the number to
 * ServiceClient and, on success, starts a countdown Handler that keeps the get-code button
 * disabled. submitBind validates the number and code, calls ServiceClient.bindPhone and reports
 * the outcome in a toast or a dialog.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.internal.request.Res.Id;
import com.nd.commplatform.internal.request.Res.Layout;
import com.nd.commplatform.internal.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class BindPhoneInputContent extends NdFrameInnerContent {

	public BindPhoneInputContent(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(Layout.bind_phone_input, null);
	}

	@Override
	protected void setupView() {
		refreshPending = false;
		focused = false;
		secondaryTitle = null;
		hasTitle = false;
		allowBack = false;
		scrollable = false;
	}

	@Override
	protected void bindView(View view) {
		((TextView) findViewById(Id.input_hint_text)).setText(getContext().getString(
				StringIds.bind_phone_input_hint, ServiceClient.getInstance().getBoundPhone()));

		findViewById(Id.title_back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityRouter.clearHistory(null);
			}
		});

		submitButton = (Button) findViewById(Id.submit_button);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitBind();
			}
		});

		getCodeButton = (Button) findViewById(Id.get_code_button);
		getCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCode();
			}
		});

		countdownView = (TextView) findViewById(Id.countdown_text);
		phoneInput = (EditText) findViewById(Id.phone_input);
		verifyCodeInput = (EditText) findViewById(Id.verify_code_input);
	}

	@Override
	protected void updateContent(boolean forceUpdate, int mark) {
		// Focus is cleared on every update, but the phone field is refilled only when forceUpdate
		// is set, because loadSavedPhone consumes the stored parameters.
		clearFocus();
		if (forceUpdate) {
			loadSavedPhone();
			phoneInput.setText(savedPhone);
		}
	}

	private void requestCode() {
		String phone = phoneInput.getText().toString();
		if (null == phone || phone.trim().equals("".trim())) {
			ToastHelper.showToastByResId(getContext(), StringIds.phone_empty);
			return;
		}

		// Dashes are not counted, but the number is sent as typed
		String strippedPhone = phone.replace("-", "".trim());
		int phoneLength = strippedPhone.length();
		// Only a lower bound is checked: "138-0013-8000" strips to 11 characters and passes, and a
		// longer string would pass too. validatePhone applies the exact 11-digit rule at submit
		// time.
		if (phoneLength < 11) {
			ToastHelper.showToastByResId(getContext(), StringIds.phone_invalid);
			return;
		}

		verifyCodeInput.requestFocus();
		// The button stays disabled until the listener runs, which stops a second request while
		// one is in flight.
		getCodeButton.setEnabled(false);

		NdCallbackListener<Void> listener = new NdCallbackListener<Void>() {
			@Override
			public void callback(int responseCode, Void T) {
				// The button is re-enabled before the result is examined; on success
				// startCountdown disables it again straight away.
				getCodeButton.setEnabled(true);
				setLoading(false);
				switch (responseCode) {
				case 0:
					Toast.makeText(getContext(), StringIds.verify_code_sent,
							Toast.LENGTH_LONG).show();
					startCountdown();
					break;

				default:
					ToastHelper.showErrorToast(this, getContext(), responseCode);
					break;
				}
			}
		};

		addListener(listener);
		setLoading(true);
		ServiceClient.getInstance().requestVerifyCode(phone, getContext(),
				listener);
	}

	private void startCountdown() {
		getCodeButton.setEnabled(false);
		countdownView.setVisibility(View.VISIBLE);

		// A new Handler is built for each countdown. Each message shows the remaining seconds,
		// schedules the next message one second later, then decrements the count. Starting from 40
		// the text runs 40, 39 ... 1. The message after 1 finds zero, re-enables the button, hides
		// the text and resets the count to 40.
		countdownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (countdownSeconds > 0) {
					countdownView.setText(getContext().getString(
							StringIds.countdown_format, countdownSeconds));
					countdownHandler.sendMessageDelayed(new Message(), 1000);
					--countdownSeconds;
				} else {
					getCodeButton.setEnabled(true);
					countdownView.setVisibility(View.INVISIBLE);
					countdownSeconds = 40;
				}
			}
		};
		// The first tick is sent with no delay, so the count appears immediately.
		countdownHandler.sendMessage(new Message());
	}

	/**
	 * Returns true only for a trimmed string of exactly 11 ASCII digits. "13800138000" passes,
	 * while "1380013800" or "138-0013-800" shows the invalid-number toast and returns false.
	 */
	private boolean validatePhone(String phone) {
		String trimmedPhone = phone.trim();

		if (TextUtils.isEmpty(trimmedPhone)) {
			ToastHelper.showToastByResId(getContext(), StringIds.phone_empty);
			return false;
		}

		boolean phoneValid = (trimmedPhone.length() == 11);
		for (int i = 0; i < trimmedPhone.length(); i++) {
			if (trimmedPhone.charAt(i) < '0' || trimmedPhone.charAt(i) > '9') {
				phoneValid = false;
				break;
			}
		}
		if (!phoneValid) {
			ToastHelper.showToastByResId(getContext(), StringIds.phone_invalid);
			return false;
		}
		return true;
	}

	private void submitBind() {
		final String phone = phoneInput.getText().toString();
		if (!validatePhone(phone)) {
			return;
		}

		// The code is checked only for being non-blank; its format is not checked here.
		String verifyCode = verifyCodeInput.getText().toString();
		if (verifyCode == null || verifyCode.trim().equals("".trim())) {
			ToastHelper.showToastByResId(getContext(), StringIds.verify_code_empty);
			return;
		}
		submitButton.setEnabled(false);
		NdCallbackListener<OperationResult> listener = new NdCallbackListener<OperationResult>() {
			@Override
			public void callback(int responseCode, OperationResult result) {
				submitButton.setEnabled(true);
				setLoading(false);
				switch (responseCode) {
				case 0:
					// A zero response marks the binding as pending before any dialog is shown,
					// whichever message follows.
					BindPhoneManager.markBindingPending(getContext());
					// With no usable server message, the success text is built from getBoundPhone
					// and the entered number; otherwise the server's message appears under the
					// success title.
					if (result == null || !result.isSuccess()
							|| result.getErrorMessage() == null
							|| result.getErrorMessage().trim().equals("".trim())) {
						showMessageDialog(true,
								getContext().getString(StringIds.bind_success_title),
								getContext().getString(StringIds.bind_success_message,
								ServiceClient.getInstance().getBoundPhone(),
								phone));
					} else {
						showMessageDialog(true,
								getContext().getString(StringIds.bind_success_title),
								result.getErrorMessage());
					}
					break;

				default:
					// On failure, a dialog shows the server's text if there is any, otherwise a
					// toast is chosen by the response code. Failure dialogs pass false, so
					// confirming leaves the history in place.
					if (result == null || result.getErrorMessage() == null
							|| result.getErrorMessage().trim().equals("".trim())) {
						ToastHelper.showErrorToast(this, getContext(),
								responseCode);
					} else {
						showMessageDialog(false,
								getContext().getString(StringIds.bind_failed_title),
								result.getErrorMessage());
					}
					break;
				}
			}
		};
		addListener(listener);
		setLoading(true);
		ServiceClient.getInstance().bindPhone(verifyCode, phone, getContext(),
				listener);
	}

	private void showMessageDialog(boolean clearAll, String title,
			String message) {
		final boolean finalClearAll = clearAll;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finalClearAll) {
					ActivityRouter.clearHistory(null);
				}
			}
		});
		// The back key does not close the dialog
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					return true;

				default:
					return false;
				}
			}
		});
		AlertDialog dialog = builder.show();
		// Touching outside does not dismiss the dialog either, so the confirm button is the only
		// way to close it.
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Holds the phone number read from the navigation parameters; it keeps its previous value when
	 * none were registered.
	 */
	private String savedPhone;

	/**
	 * Stores the number under parameter id 10006 and sets category flag 4001 to false; the page
	 * reads the number on a forced update.
	 */
	public static void openBindPhoneInput(String phone) {
		ContentParams contentParams = new ContentParams(
				10006);
		contentParams.putExtra("phoneNumber", phone);
		ActivityRouter.setCategoryFlag(
				4001, false,
				contentParams);
	}

	public static void closeBindPhoneInput() {
		ActivityRouter.setCategoryFlag(
				4001, true, null);
	}

	public static void openBindPhoneWithNumber(Context context, String phone) {
		ContentParams contentParams = new ContentParams(
				10006);
		contentParams.putExtra("phoneNumber", phone);
		// Uses the same parameter id as openBindPhoneInput, but starts the view through
		// startViewWithCallback with a context.
		ActivityRouter.startViewWithCallback(context, -1,
				4001, contentParams);
	}

	private void loadSavedPhone() {
		ContentParams contentParams = ActivityRouter
				.getCallback(10006);
		if (null != contentParams) {
			savedPhone = (String) contentParams.getExtra("phoneNumber");
		}
		// The id is unregistered even when nothing was found, so a later forced refresh cannot
		// pick up stale parameters.
		ActivityRouter.unregisterCallbackById(10006);
	}

	private int countdownSeconds = 40;
	private Handler countdownHandler;
	private EditText phoneInput;
	private Button getCodeButton;
	private EditText verifyCodeInput;
	private Button submitButton;
	private TextView countdownView;
}
