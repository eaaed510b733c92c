/*
 * Binds or verifies a third-party account for a platform handed over through callback id 4004,
 * along with the list of accounts already bound. The title button is the confirm action. It binds
 * when no bound account of the platform's type exists and verifies when one does. Both paths check
 * the inputs, register a listener, show loading and call ServiceClient. On success they record the
 * account in boundAccounts and show a dialog whose cancellation clears the router history. Because
 * the account is recorded, a later tap on the same platform takes the verification path.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdThirdAccountTypeInfo;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.ui.request.Res.Id;
import com.nd.commplatform.ui.request.Res.Layout;
import com.nd.commplatform.ui.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

public class ThirdAccountBindContent extends NdFrameInnerContent {
	private static final int REQUEST_TYPE = 1;
	private NdThirdPartyPlatform platform;
	private TextView hintText;
	/**
	 * This is the same list the caller put under "binded", and success callbacks add to it or
	 * update its entries.
	 */
	private List<NdThirdAccountTypeInfo> boundAccounts;
	
	protected EditText accountNameInput;
	protected EditText accountPasswordInput;
	
	public ThirdAccountBindContent(Context context) {
		super(context);
	}
	
	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(StringIds.third_account_bind_title);
		hasTitle = true;
		name = getContext().getString(StringIds.confirm_bind);
		clickListener = new BindClickListener();
		allowBack = false;
		scrollable = true;
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		View contentView = inflater.inflate(Layout.third_account_bind, null);
		return contentView;
	}

	@Override
	protected void bindView(View view) {
		accountNameInput = (EditText)view.findViewById(Id.account_input);
		// Also attached again in selectPage before the base class switches pages.
		EmailSuggestHelper.attach(accountNameInput);
		accountPasswordInput = (EditText)view.findViewById(Id.password_input);
		hintText = (TextView)view.findViewById(Id.bind_hint);
		hintText.setVisibility(View.GONE);
	}
	
	@Override
	protected void updateContent(boolean focused, int callId) {
		if (focused) {
			// Reads the platform and bound-account list, shows a hint and a title with the
			// platform name, and then unregisters id 4004. Returns at once when no params are
			// present.
			ContentParams params = ActivityRouter.getCallback(4004);
			if (null == params) {
				return;
			}
			
			platform = (NdThirdPartyPlatform) params.getExtra("platform");
			boundAccounts = (List<NdThirdAccountTypeInfo>) params.getExtra("binded");
			
			hintText.setText(getContext().getString(StringIds.third_account_bind_hint, platform.getName()));
			hintText.setVisibility(View.VISIBLE);
			showPlatformHint(platform);
			ActivityRouter.unregisterCallbackById(4004);
		}
	}
	
	@Override
	public NdFrameInnerContent selectPage(int index) {
		EmailSuggestHelper.attach(accountNameInput);
		return super.selectPage(index);
	}
	
	private void showPlatformHint(NdThirdPartyPlatform platform) {
		if (null == platform) {
			return;
		}
		
		secondaryTitle = getContext().getString(StringIds.third_account_bind_title_format, platform.getName());
		notifyFinished();
	}
	
	/**
	 * Matches when the decimal text of an account's integer type equals the platform type,
	 * ignoring case. For example, account type 3 matches platform type "3". Returns the first
	 * match, or null when the list is null or nothing matches.
	 */
	private NdThirdAccountTypeInfo findBoundAccount(NdThirdPartyPlatform platform) {
		final String type = platform.getType();
		
		if (null == boundAccounts) {
			return null;
		}
		final int accountCount = boundAccounts.size();
		for (int i=0; i<accountCount; i++) {
			String accountType = String.valueOf(boundAccounts.get(i).getAccountType());
			if (accountType.equalsIgnoreCase(type)) {
				return boundAccounts.get(i);
			}
		}
		return null;
	}
	
	private void submitBinding() {
		final String username = accountNameInput.getText().toString();
		final String password = accountPasswordInput.getText().toString();
		
		// The username is checked first, so with both fields empty only the account-empty toast
		// appears and nothing is sent.
		if (TextUtils.isEmpty(username)) {
			ToastHelper.showToastByResId(getContext(), StringIds.account_empty);
			return;
		}
		
		if (TextUtils.isEmpty(password)) {
			ToastHelper.showToastByResId(getContext(), StringIds.password_empty);
			return;
		}
		
		final NdCallbackListener<Object> listener = new NdCallbackListener<Object>() {
			@Override
			public void callback(int error, Object response) {
				setLoading(false);
				if (0 == error) {
					NdThirdAccountTypeInfo account = new NdThirdAccountTypeInfo();
					// The platform type must parse as a decimal integer, since the stored account
					// type is an int.
					account.setAccountType(Integer.parseInt(platform.getType()));
					account.setAccountName(accountNameInput.getText().toString());
					boundAccounts.add(account);
					
					final String message = getContext().getString(StringIds.third_account_bind_success,
							platform.getName(), accountNameInput.getText().toString(), ServiceClient.getInstance().getLoginNickName());
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(message);
					
					builder.setPositiveButton(StringIds.ok, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					
					// The OK button cancels the dialog, so both OK and Back lead here and clear
					// the router history.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							ActivityRouter.clearHistory(null);
						}
					});
					
					final AlertDialog alertDialog = builder.show();
					alertDialog.setCanceledOnTouchOutside(false);
				}
				else {
					ToastHelper.showErrorToast(this, getContext(), error);
				}
			}
		};
		
		// Clears any loading state before the new listener is registered under REQUEST_TYPE, and
		// turns loading on only after that; the callback turns it off first on every result.
		setLoading(false);
		replaceListener(REQUEST_TYPE, listener, true);
		
		setLoading(true);
		ServiceClient.getInstance().bindThirdAccount(platform.getType(),
				username, password,
				getContext(),
				listener);
	}
	
	private void submitVerification() {
		final String username = accountNameInput.getText().toString();
		final String password = accountPasswordInput.getText().toString();

		final NdCallbackListener<Integer> listener = new NdCallbackListener<Integer>() {
			@Override
			public void callback(int error, Integer validated) {
				setLoading(false);
				if (0 == error) {
					// A response other than 1 with no error counts as a failed verification and
					// shows a toast.
					if (validated == 1) {
						NdThirdAccountTypeInfo account = findBoundAccount(platform);
						if (null == account) {
							account = new NdThirdAccountTypeInfo();
							account.setAccountType(Integer.parseInt(platform.getType()));
							account.setAccountName(accountNameInput.getText().toString());
							boundAccounts.add(account);
						}
						else {
							// For an existing entry the name is trimmed and the entry is marked
							// validated; a new entry gets the untrimmed text.
							account.setAccountName(accountNameInput.getText().toString().trim());
							account.setAccountType(Integer.parseInt(platform.getType()));
							account.setValidated(true);
						}

						final String message = getContext().getString(StringIds.third_account_bind_success,
								platform.getName(), accountNameInput.getText().toString(), ServiceClient.getInstance().getLoginNickName());
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage(message);

						builder.setPositiveButton(StringIds.ok, new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								ActivityRouter.clearHistory(null);
							}
						});

						final AlertDialog alertDialog = builder.show();
						alertDialog.setCanceledOnTouchOutside(false);
					}
					else {
						ToastHelper.showToastByResId(getContext(), StringIds.third_account_verify_failed);
					}
				}
				else {
					ToastHelper.showErrorToast(this, getContext(), error);
				}
			}
		};

		setLoading(false);
		replaceListener(REQUEST_TYPE, listener, true);

		setLoading(true);
		ServiceClient.getInstance().verifyThirdAccount(getContext(),
				platform.getType(), null,
				username, password,
				false,
				listener);
	}
	
	class BindClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// an account of this type already bound only needs verification
			if (null == findBoundAccount(platform)) {
				submitBinding();
			}
			else {
				submitVerification();
			}
		}
	}
}
