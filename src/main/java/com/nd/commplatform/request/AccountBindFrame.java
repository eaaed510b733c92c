/*
 * Shows a form that binds the current session to a third-party account: the user types an account,
 * password and optional nickname, and the code validates them and submits them through
 * ServiceClient. On start, updateContent fills the account field from the static pendingAccount,
 * asks the server for a default account if none is known yet, and reads the chosen third-party
 * platform from router callback 4002. The submit listener chooses the bind flag by comparing the
 * lower-cased account with pendingAccount. On success it records the platform, marks pay states 1
 * and 3, and returns to the host screen.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class AccountBindFrame extends NdFrameInnerContent {
	private static final int TASK_CHECK = 1;

	private static final int TASK_BIND = 2;

	protected EditText accountInput;

	protected EditText nameInput;

	protected EditText passwordInput;

	protected CheckBox autoLoginBox;

	protected View platformButton;

	protected View hintView;
	
	private NdThirdPartyPlatform platform;

	/**
	 * The default account the server suggested. It is static, so every instance shares it.
	 * bindView and a successful bind both clear it, and the submit path compares it with the typed
	 * account to choose the bind flag.
	 */
	private static String pendingAccount;

	public AccountBindFrame(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(AppResources.StringIds.bindTitle);
		hasTitle = true;
		name = getContext().getString(AppResources.StringIds.bindFrameName);
		// Submit clicks go to SubmitClickListener, which validates the fields and then starts the
		// bind request.
		clickListener = new SubmitClickListener();
		allowBack = false;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater li) {
		View v = li.inflate(AppResources.Layout.accountBind,
				null);
		return v;
	}

	@Override
	protected void bindView(View v) {
		accountInput = (EditText) v
				.findViewById(AppResources.Id.accountInput);
		EmailSuggestHelper.attach(accountInput);
		nameInput = (EditText) v
				.findViewById(AppResources.Id.nameInput);
		// Starts the nickname field as the cached session account; updateContent sets it again
		// each time the frame starts.
		nameInput.setText(ServiceClient.getInstance().getCachedAccount());
		passwordInput = (EditText) v
				.findViewById(AppResources.Id.passwordInput);

		autoLoginBox = (CheckBox) v
				.findViewById(AppResources.Id.autoLoginBox);
		autoLoginBox
				.setOnCheckedChangeListener(new AutoLoginCheckListener());

		platformButton = v
				.findViewById(AppResources.Id.platformButton);
		platformButton.setOnClickListener(new PlatformClickListener());

		hintView = v.findViewById(AppResources.Id.hintView);

		// Clearing the shared default here means the first start after inflation always fetches a
		// fresh default account.
		pendingAccount = null;
	}

	@Override
	protected void updateContent(boolean started, int viewCode) {
		if (started) {
			accountInput.setText(pendingAccount);
			nameInput.setText(ServiceClient.getInstance().getCachedAccount());
			// The hint shows only when a subscriber id can be read and the session account is not
			// already bound; otherwise it is hidden.
			if (DeviceUtil.getSubscriberId3(getContext()) != null
					&& !ServiceClient.getInstance().isAccountBound()) {
				hintView.setVisibility(View.VISIBLE);
			}
			else {
				hintView.setVisibility(View.GONE);
			}

			// Fetches only when no default is known, so restarting the frame after a successful
			// fetch reuses the cached value instead of asking again.
			if (started && pendingAccount == null) {
				fetchDefaultAccount();
			}
		}
		
		if(started)
		{
			// Parameters stored under id 4002 carry the selected platform under "platform". If
			// none are registered, platform keeps its earlier value, which may be null.
			ContentParams cp = ActivityRouter
			.getCallback(4002);
			if (null != cp)
			{
				platform = (NdThirdPartyPlatform) cp.getExtra("platform");
			}
		}	
	}

	@Override
	public NdFrameInnerContent selectPage(int page) {
		EmailSuggestHelper.attach(accountInput);
		return super.selectPage(page);
	}

	private void fetchDefaultAccount() {
		NdCallbackListener<String> callback = new NdCallbackListener<String>() {

			@Override
			public void callback(int error, String newAccount) {
				setLoading(false);
				if (0 == error) {
					pendingAccount = newAccount;
					// The suggested account is written only into an empty field, so anything the
					// user has already typed is kept.
					if (0 == accountInput.getText().toString()
							.length()) {
						accountInput.setText(newAccount);
					}
				}
				else {
					ToastHelper.showErrorToast(this, getContext(), error);
				}
			}
		};
		setLoading(false);
		// The listener is registered under TASK_CHECK, and the loading indicator stays on until
		// the callback clears it on either outcome.
		replaceListener(TASK_CHECK, callback, true);
		setLoading(true);
		ServiceClient.getInstance().requestDefaultAccount(getContext(),
				callback);
	}

	private boolean validateInput(String account, String password, String nick) {
		// Checks the username first and then the password; the first failure shows its own toast
		// and returns false. The nickname is not checked here.
		int error = AccountValidator.validateUsername(account);
		if (0 != error) {
			ToastHelper.showToastByResId(getContext(),
					AppResources.StringIds.invalidAccountMessage);
			return false;
		}

		if (!DeviceUtil.isValidPassword(password)) {
			ToastHelper.showToastByResId(getContext(),
					AppResources.StringIds.invalidPasswordMessage);
			return false;
		}
		return true;
	}

	class PlatformClickListener implements View.OnClickListener {

		private PlatformClickListener() {
		}

		@Override
		public void onClick(View v) {
			ActivityRouter.popCategory(1007, null);
		}
	}

	class AutoLoginCheckListener implements CompoundButton.OnCheckedChangeListener {

		private AutoLoginCheckListener() {
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Ticking the auto-login box copies its state into hasTitle and then calls
			// notifyFinished.
			hasTitle = isChecked;
			notifyFinished();
		}

	}

	class SubmitClickListener implements View.OnClickListener {

		private SubmitClickListener() {
		}

		@Override
		public void onClick(View arg0) {
			String account = accountInput.getText().toString();
			String password = passwordInput.getText().toString();
			String nickname = nameInput.getText().toString();
			if (!validateInput(account, password, nickname)) {
				return;
			}
			final String lowerAccount = account.toLowerCase();//将账号转成小写
			// An empty nickname falls back to the cached session account.
			if (null == nickname || 0 == nickname.length()) {
				nickname = ServiceClient.getInstance().getCachedAccount();
			}

			NdCallbackListener<Object> callback = new NdCallbackListener<Object>() {
				@Override
				public void callback(int error, Object data) {
					setLoading(false);
					if (0 == error) {
						pendingAccount = null;
						// The platform is recorded only when one was supplied. The
						// type string must parse as an integer.
						if (platform != null) {
						// The platform type string is parsed to build the account-type record, so
						// a type of "3" becomes 3 together with the lower-cased account.
						NdThirdAccountTypeInfo newInfo =new NdThirdAccountTypeInfo(Integer.parseInt(platform.getType()), lowerAccount, true);
						SessionState2.getInstance().setThirdAccountType(
									newInfo);
						ThirdPlatformStore platformState = new ThirdPlatformStore(
								getContext());
						platformState.recordPlatformUse(getContext(),platform.getType());
						}

						// Both pending pay entries get the success code before control returns to
						// the host.
						VirtualPayState.addPending(1, error);
						VirtualPayState.addPending(3, error);

						ActivityRouter.resumeHost();
					}
					else if (-19043 == error){
						if(platform !=null)
						{
							ToastHelper.showToast(
									getContext(),
									getContext().getString(
											AppResources.StringIds.bindErrorMessage, accountInput.getText().toString(),
											platform.getName()));
						}
						else
						{
							ToastHelper.showErrorToast(this, getContext(), error);
						}
						
					}
					else {
						ToastHelper.showErrorToast(this, getContext(), error);
					}
				}
			};
			setLoading(false);
			replaceListener(TASK_BIND, callback, true);
			setLoading(true);
			// The fifth argument is true only when the typed account, after lower-casing, equals
			// the server's default. For example, typing "ABC" when the default is "abc" sends
			// true.
			if (pendingAccount != null && pendingAccount.equals(lowerAccount)) {
				ServiceClient.getInstance().bindThirdAccount(lowerAccount,
						password, nickname, true, true, getContext(),
						callback);
			}
			else {
				ServiceClient.getInstance().bindThirdAccount(lowerAccount,
						password, nickname, true, false, getContext(),
						callback);
			}
		}
	}
}
