/*
 * Registration page inside the platform frame. It collects an account, a nickname and a password,
 * requires the agreement box to be ticked, and submits through ServiceClient.register. setupView
 * sets the frame flags, createView inflates the layout, and bindView finds the inputs, makes the
 * agreement link clickable and wires the editor actions. When the page gains focus with no cached
 * account, loadAccount asks the server for one and fills the account field if it is empty.
 * Callbacks are registered under the TYPE_ACCOUNT and TYPE_PASSWORD keys, and a submit is skipped
 * while a TYPE_PASSWORD listener is still registered.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class RegisterContent extends NdFrameInnerContent {
	protected EditText accountEdit;
	protected EditText passwordEdit;
	protected EditText confirmEdit;
	protected CheckBox agreeCheck;
	protected RadioGroup radioGroup;
	protected TextView agreementText;
	
	private final static int COUNTDOWN_SECONDS = 40;

	private int countdown;
	private Handler countdownHandler;

	/**
	 * Static, so the server-suggested account is shared by every instance. bindView clears it,
	 * loadAccount sets it, and a successful registration clears it again.
	 */
	private static String cachedAccount;

	protected View rootView;
	protected View contentView;
	
	private final static int TYPE_ACCOUNT = 1;
	private final static int TYPE_PASSWORD = 2;
	
	public RegisterContent(Context context) {
		super(context);
	}
	
	@Override
	protected void setupView() {
		refreshPending = false;
		focused = true;
		secondaryTitle = getContext().getString(AppResources.StringIds.registerSubtitle);
		hasTitle = true;
		name = getContext().getString(AppResources.StringIds.registerTitle);
		
		// The same submit action is handed to the frame through clickListener and is also set on
		// the submit button in bindView.
		clickListener = new SubmitClickListener();
		allowBack = false;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(AppResources.Layout.register, null);
	}

	@Override
	protected void bindView(View view) {
		AgreementClickListener agreementListener = new AgreementClickListener();
		
		view.findViewById(AppResources.Id.closeButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						ActivityRouter.clearHistory(null);
					}
				});
		view.findViewById(AppResources.Id.submitButton).setOnClickListener(
				new SubmitClickListener());

		accountEdit = (EditText) view.findViewById(AppResources.Id.accountInput);
		EmailSuggestHelper.attach(accountEdit);
		passwordEdit = (EditText) view.findViewById(AppResources.Id.nicknameInput);
		confirmEdit = (EditText) view.findViewById(AppResources.Id.passwordInput);
		agreeCheck = (CheckBox) view.findViewById(AppResources.Id.agreeCheckbox);
		agreeCheck.setOnCheckedChangeListener(new AgreementCheckListener());
		agreementText = (TextView) view.findViewById(AppResources.Id.agreementLabel);

		String agrString = getContext().getString(
				AppResources.StringIds.agreementNotice);
		String highLightString = getContext().getString(AppResources.StringIds.agreementLink);

		// If the link text occurs in the notice, only that range becomes a clickable blue span.
		// Otherwise a click anywhere on the whole label opens the agreement.
		if (agrString.indexOf(highLightString) >= 0) {
			SpannableString spannableString = new SpannableString(agrString);
			int position = agrString.indexOf(highLightString);
			int highlightLength = highLightString.length();
			spannableString.setSpan(new AgreementSpan(), position, position
					+ highlightLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			agreementText.setText(spannableString);
			agreementText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			agreementText.setText(agrString);
			agreementText.setOnClickListener(agreementListener);
		}
		
		// Cleared on every bind, so a freshly bound view loads the suggested account again when it
		// gains focus.
		cachedAccount = null;
		setInvisibleListener(new OnInvisibleListener() {
			
			@Override
			public void onInvisible(int page) {
				// When the page that goes invisible is TYPE_ACCOUNT, pending countdown messages
				// are removed and the handler is dropped.
				if(TYPE_ACCOUNT == page){
					if (null != countdownHandler) {
						countdownHandler
								.removeMessages(CountdownHandler.MSG_COUNTDOWN);
						countdownHandler = null;
					}
				}
			}
		});
		
		bindEditorActions();
	}

	/**
	 * The editor action on the account field moves focus to the password field, confirmEdit; the
	 * editor action there submits. Both handlers consume the event.
	 */
	private void bindEditorActions() {
		if (null != accountEdit && null != confirmEdit) {
			accountEdit
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							confirmEdit.requestFocus();
							return true;
						}
					});

			confirmEdit
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							submitRegister();

							return true;
						}
					});
		}
	}

	@Override
	protected void updateContent(boolean focused, int item) {

		// Refills the account field from the cache on focus, but only if nothing has been typed
		// yet.
		if (focused && 0 == accountEdit.getText().toString().length()) {
			accountEdit.setText(cachedAccount);
		}
		// A load runs only when the page is focused, no account is cached yet and ServiceClient
		// reports no pending request.
		if ((focused && null == cachedAccount)
				&& !ServiceClient.getInstance().isPending()) {
			loadAccount();
		}
	}

	@Override
	public NdFrameInnerContent selectPage(int item) {
		EmailSuggestHelper.attach(accountEdit);
		return super.selectPage(item);
	}

	private void loadAccount() {
		NdCallbackListener callback = new NdCallbackListener<String>() {

			@Override
			public void callback(int code, String param) {
				onAccountLoaded(code, param);
			}

			private void onAccountLoaded(int code, String account) {
				setLoading(false);
				// A non-zero code leaves the cache null, so the next focus tries again; the field
				// is filled only if it is still empty.
				if (0 == code) {
					cachedAccount = account;
					if (0 == accountEdit.getText().toString()
							.length()) {
						accountEdit.setText(account);
					}
				}
			}
		};
		// Loading is turned off before the TYPE_ACCOUNT listener is replaced and turned on again
		// after, around the new request.
		setLoading(false);
		replaceListener(TYPE_ACCOUNT, callback, true);
		
		setLoading(true);
		ServiceClient.getInstance().requestAccount(getContext(), callback);
	}

	
	private boolean validateInput(String account, String password, String confirm) {
		// The account must give 0 from AccountValidator.checkAccount, and the password must pass
		// DeviceUtil.isValidPassword. Each failure shows its own toast and returns false.
		if(0 != AccountValidator.checkAccount(account)){
			ToastHelper.showToastByResId(getContext(), AppResources.StringIds.invalidAccount);
			return false;
		}
		
		if (!DeviceUtil.isValidPassword(password)) {
			ToastHelper.showToastByResId(getContext(), AppResources.StringIds.invalidPassword);
			return false;
		}

		return true;
	}

	private void startCountdown() {
		onCountdownTick(COUNTDOWN_SECONDS);
	}

	private void onCountdownTick(int secondRemaining) {
	}

	private void submitRegister() {
		// If the agreement is not ticked the submit does nothing; AgreementCheckListener also
		// hides the submit button in that state.
		if (!agreeCheck.isChecked()) {
			return;
		}
		
		// A registered TYPE_PASSWORD listener means a submit is still in flight, so repeated taps
		// and editor actions are ignored.
		if(null != getListener(TYPE_PASSWORD)){
			return;
		}

		NdCallbackListener<Object> callback = new NdCallbackListener<Object>() {

			@Override
			public void callback(int code, Object param) {
				// The listener is removed first so that a later submit is allowed again.
				removeListeners(TYPE_PASSWORD);
				
				setLoading(false);
				
				// On success the cached account is cleared, two VirtualPayState entries are added,
				// and the phone-binding step runs before the host resumes. On failure the error is
				// shown and the submit button is enabled again.
				if (0 == code) {
					cachedAccount = null;
					VirtualPayState.addPending(1, code);
					VirtualPayState.addPending(3, code);
					
					BindPhoneManager.bindFromContent(RegisterContent.this, new BindPhoneManager.FinishCallback() {

						@Override
						public void onFinish() {
							ActivityRouter.resumeHost();							
						}
					});
				} else {
					ToastHelper.showErrorToast(this, getContext(), code);
					
					findViewById(AppResources.Id.submitButton).setEnabled(true);
				}
			}
		};

		// Going by view id, confirmEdit holds the password and passwordEdit holds the nickname.
		String account = accountEdit.getText().toString();
		String password = confirmEdit.getText().toString();
		String nickname = passwordEdit.getText().toString();

		if (validateInput(account, password, nickname)) {
			// The account is lower-cased first. An empty nickname then becomes its first ten
			// characters; for example, "player123456" gives "player1234".
			account = account.toLowerCase();
			if (null == nickname || 0 == nickname.length()) {
				nickname = account.substring(0,
						account.length() > 10 ? 10 : account.length());
			}
			setLoading(false);
			replaceListener(TYPE_PASSWORD, callback, true);			
			setLoading(true);
			// The fourth argument to register is true only when the typed account equals the one
			// the server suggested.
			if (null != cachedAccount && cachedAccount.equals(account)) {
				ServiceClient.getInstance().register(account, password,
						nickname, true, true, getContext(), callback);
			} else {
				ServiceClient.getInstance().register(account, password,
						nickname, false, true, getContext(), callback);
			}
			// The button stays disabled until the callback reports a failure.
			findViewById(AppResources.Id.submitButton).setEnabled(false);
		}
	}

	private void onReset() {
	}

	public static void openAgreement() {
		ActivityRouter.popCategory(1006, null);
	}
	
	class AgreementSpan extends ClickableSpan {

		private AgreementSpan() {
		}

		@Override
		public void onClick(View widget) {
			System.out.println("AgreementSpan");
			ActivityRouter.popCategory(1007, null);
		}

		public void updateDrawState(TextPaint ds) {
			// Draws the agreement link text in opaque blue.
			ds.setColor(0xFF0000FF);
		}
	}

	class AgreementCheckListener implements CompoundButton.OnCheckedChangeListener {

		private AgreementCheckListener() {
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The tick state also sets hasTitle, notifies the frame, and shows or hides the submit
			// button.
			hasTitle = isChecked;
			notifyFinished();
			findViewById(AppResources.Id.submitButton).setVisibility(
					isChecked ? View.VISIBLE : View.INVISIBLE);
		}
	}

	class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

		private RadioCheckListener() {
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		}
	}

	class AgreementClickListener implements View.OnClickListener {

		private AgreementClickListener() {
		}

		@Override
		public void onClick(View v) {
			// Opens the agreement only when the tapped view is the agreement label.
			if (v == agreementText) {
				ActivityRouter.popCategory(1007, null);
			}
		}
	}

	class SubmitClickListener implements View.OnClickListener {

		private SubmitClickListener() {
		}

		@Override
		public void onClick(View v) {
			submitRegister();
		}
	}

	class CountdownHandler extends Handler {
		public static final int MSG_COUNTDOWN = 31314341;

		private CountdownHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// Each MSG_COUNTDOWN message decrements countdown and passes the new value to
			// onCountdownTick; any other message is ignored.
			if (MSG_COUNTDOWN != msg.what) {
				return;
			}
			countdown--;
			onCountdownTick(countdown);
		}
	}
}
