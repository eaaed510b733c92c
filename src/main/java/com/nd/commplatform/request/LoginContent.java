/*
 * Runs the login screen: it inflates a portrait or landscape form and pre-fills the name and
 * password from the saved login config, the account list and the launching intent. It sends
 * password, saved-account, guest and third-party login requests through ServiceClient. Each async
 * request registers its callback with replaceListener under a REQUEST_* key or with addListener,
 * and toggles the loading indicator around the call. updateContent drives loading on each re-entry
 * according to the login status, and selectPage rebuilds the form for the current orientation. Two
 * dialogs let the user pick, delete or clear remembered accounts.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.core.request.AppResources.Dimension;
import com.nd.commplatform.core.request.AppResources.DrawableIds;
import com.nd.commplatform.core.request.AppResources.Id;
import com.nd.commplatform.core.request.AppResources.Layout;
import com.nd.commplatform.core.request.AppResources.StringIds;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.entry.NdLoginConfig;
import com.nd.commplatform.entry.NdLoginStatus;
import com.nd.commplatform.entry.NdThirdPartyPlatform;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LoginContent extends NdFrameInnerContent {
	/**
	 * Adapter for the account picker dialog: each row shows a remembered account, a tick when it
	 * matches selectedAccount, and a delete button whose tag carries the account name.
	 */
	class AccountAdapter extends ArrayAdapter<String> implements
			View.OnClickListener {
		/**
		 * Up to this many names are loaded from AccountStore, while getCount exposes at most
		 * MAX_VISIBLE_ACCOUNTS of them.
		 */
		private static final int MAX_HISTORY_SIZE = 10;
		private List<String> accountHistory;
		private String selectedAccount;
		private NdFrameInnerContent parentContent;

		public AccountAdapter(Context context,
				NdFrameInnerContent parentContent, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
			String lastAccount = ServiceClient.getInstance().getLastAccount();
			// A null or empty last account is normalised to an empty string before it is handed to
			// loadAccountNames.
			if (TextUtils.isEmpty(lastAccount)) {
				lastAccount = "";
			}

			this.parentContent = parentContent;
			accountHistory = AccountStore.loadAccountNames(context, lastAccount, false,
					MAX_HISTORY_SIZE);
			// No row is ticked until setSelectedAccount is called.
			selectedAccount = "";
		}

		public void setSelectedAccount(String account) {
			this.selectedAccount = account;
		}

		public void clear() {
			accountHistory.clear();
			notifyDataSetChanged();
		}

		/**
		 * Caps the rows at MAX_VISIBLE_ACCOUNTS; for example 8 loaded names give 5 rows, so the
		 * other 3 can't be picked or deleted from this dialog.
		 */
		public int getCount() {
			if (accountHistory.size() > MAX_VISIBLE_ACCOUNTS) {
				return MAX_VISIBLE_ACCOUNTS;
			}
			return accountHistory.size();
		}

		public String getAccountAt(int location) {
			return accountHistory.get(location);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView = super.getView(position, convertView, parent);
			String account = getAccountAt(position);

			// Rows may be recycled, so the tag and listener are reset on every call to point at
			// this row's account.
			View deleteBtn = resultView.findViewById(AppResources.Id.accountDelete);
			deleteBtn.setTag(account);
			deleteBtn.setOnClickListener(this);

			TextView nameText = (TextView) resultView
					.findViewById(AppResources.Id.accountName);
			nameText.setText(account);

			View selectionView = resultView
					.findViewById(AppResources.Id.accountSelected);
			selectionView
					.setVisibility(account.equals(selectedAccount) ? View.VISIBLE
							: View.GONE);

			return resultView;
		}

		/**
		 * Deletes the account named by the clicked button's tag; on success the callback removes
		 * it from the list and blanks the form if the form showed that account or no rows remain.
		 */
		public void onClick(View v) {
			final String account = (String) v.getTag();
			if (account == null) {
				return;
			}

			NdCallbackListener listener = new NdCallbackListener() {
				public void callback(int errorCode, Object response) {
					setLoading(false);
					if (0 == errorCode) {
						if (account.equals(selectedAccount)) {
							selectedAccount = "";
						}
						accountHistory.remove(account);

						notifyDataSetChanged();
						if (userNameField.getText() != null
								&& userNameField.getText().toString().trim()
										.equals(account)) {
							userNameField.setText("");
							passwordField.setText("");
						}

						if (getCount() == 0) {
							userNameField.setText("");
							passwordField.setText("");
						}
					} else {
						ToastHelper.showErrorToast(this, getContext(),
								errorCode);
					}
				}
			};
			// Clears the loading state, registers the delete callback under REQUEST_DELETE_ACCOUNT
			// on the parent content, then shows loading while the delete request runs.
			setLoading(false);
			parentContent.replaceListener(REQUEST_DELETE_ACCOUNT, listener,
					true);
			setLoading(true);
			ServiceClient.getInstance().deleteAccount(account, getContext(), listener);
		}

		@Override
		public String getItem(int position) {
			return getAccountAt(position);
		}

	}

	/**
	 * Opens the plain choice list when no accounts are cached, where it then shows an empty list,
	 * and the picker with delete buttons otherwise.
	 */
	class AccountListClickListener implements View.OnClickListener {

		public void onClick(View v) {
			List<String> accountList = AccountStore.getCachedAccounts();
			if (null == accountList || accountList.size() == 0) {
				showAccountChoiceList();
			} else {
				showAccountPicker();
			}
		}

	}

	/**
	 * Validates the form and starts a login; the button stays disabled until a failed callback
	 * enables it again.
	 */
	class LoginClickListener implements View.OnClickListener {

		public void onClick(View v) {
			// A listener still registered under REQUEST_LOGIN_ACCOUNT means a login is in flight,
			// so repeat taps return here; the callback removes it when the result arrives.
			if (getListener(REQUEST_LOGIN_ACCOUNT) != null) {
				return;
			}

			NdCallbackListener listener = new NdCallbackListener<Object>() {
				public void callback(int errorCode, Object response) {
					removeListeners(REQUEST_LOGIN_ACCOUNT);
					setLoading(false);
					// For these two error codes the password field is emptied before the error
					// toast is shown.
					if (errorCode == -104 || errorCode == -114) {
						passwordField.setText("");
					}

					// On success the phone-binding step runs first, and the host is resumed only
					// when it finishes.
					if (0 == errorCode) {
						VirtualPayState.addPending(1, errorCode);
						BindPhoneManager.bindFromContent(LoginContent.this,
								new BindPhoneManager.FinishCallback() {
									public void onFinish() {
										ActivityRouter.resumeHost();
									}
								});
					} else {
						ToastHelper.showErrorToast(this, getContext(),
								errorCode);
						loginButton.setEnabled(true);
					}
				}
			};

			String account = userNameField.getText().toString();
			String password = passwordField.getText().toString();
			boolean autoLogin = autoLoginCheckBox.isChecked();

			if (checkCredentials(account, password)) {
				setLoading(false);
				replaceListener(REQUEST_LOGIN_ACCOUNT, listener, true);

				setLoading(true);
				// When the typed name and password both equal the saved config, the saved-account
				// login is used instead of building a new config.
				if (null != savedLoginConfig && password != null
						&& savedLoginConfig.getPassword() != null
						&& password.equals(savedLoginConfig.getPassword())
						&& savedLoginConfig.getUserName() != null
						&& savedLoginConfig.getUserName().equals(account)) {
					ServiceClient.getInstance().loginWithSavedAccount(account, true, true,
							getContext(), listener, null);
				} else {
					// A new config always saves the password and takes its auto-login choice from
					// the checkbox.
					NdLoginConfig loginConfig = new NdLoginConfig();
					loginConfig.setAutoLogin(autoLogin);
					loginConfig.setSavePassword(true);
					loginConfig.setPassword(password);
					loginConfig.setUserName(account);
					// a masked password logs in with the stored sign of the account
					if (password.equals(PASSWORD_MASK)) {
						AccountStore store = AccountStore
								.getInstance(getContext());
						AccountRecord record = store.getRecord(account);
						if (record != null
								&& !TextUtils.isEmpty(record.getSign())) {
							loginConfig.setAutoLogin(true);
							loginConfig.setPassword(record.getSign());
						}
					}
					ServiceClient.getInstance().login(loginConfig,
							getContext(), listener, null);
				}
				// Disabled only after a request was sent; when checkCredentials fails the button
				// stays enabled.
				loginButton.setEnabled(false);
			}
		}
	}

	/**
	 * Callback that puts a downloaded platform icon into its ImageView; an error or a missing
	 * bitmap leaves the view's existing image.
	 */
	class PlatformIconCallback extends NdCallbackListener<NdIcon> {
		private ImageView iconView;
		private NdThirdPartyPlatform platform;

		public PlatformIconCallback(ImageView theIconView,
				NdThirdPartyPlatform thePlatform) {
			iconView = theIconView;
			platform = thePlatform;
		}

		public void onIconLoaded(int errorCode, NdIcon icon) {
			if (0 == errorCode && null != icon && icon.getImg() != null) {
				iconView.setImageBitmap(icon.getImg());
			}
		}

		@Override
		public void callback(int errorCode, NdIcon icon) {
			onIconLoaded(errorCode, icon);
		}
	}

	class RegisterClickListener implements View.OnClickListener {

		public void onClick(View v) {
			RegisterContent.openAgreement();
		}
	}

	/**
	 * Logs in as the device's guest (the guest login ndLoginEx takes on a device with no account);
	 * on success the screen closes and the game hears the result.
	 */
	class GuestClickListener implements View.OnClickListener {

		/**
		 * On success the guest record is written before the pending state is set and the host
		 * resumed; on failure only a toast is shown and the screen stays.
		 */
		public void onClick(View v) {
			NdCallbackListener listener = new NdCallbackListener<Object>() {
				public void callback(int errorCode, Object response) {
					setLoading(false);
					if (0 == errorCode) {
						GuestUinFile.writeGuestFile(getContext());
						VirtualPayState.addPending(1, errorCode);
						ActivityRouter.resumeHost();
					} else {
						ToastHelper.showErrorToast(this, getContext(), errorCode);
					}
				}
			};
			addListener(listener);
			setLoading(true);
			// The stored version read from GuestUinFile is sent along with the guest login
			// request.
			ServiceClient.getInstance().guestLogin(GuestUinFile.readStoredVersion(getContext()),
					getContext(), listener);
		}
	}

	/**
	 * Keys for the listener slots passed to replaceListener and getListener, giving each kind of
	 * request its own callback slot.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_THIRD_PARTY_LIST = 2;
	private static final int REQUEST_PLATFORM_ICON = 3;
	private static final int REQUEST_LOGIN_ACCOUNT = 4;
	private static final int REQUEST_DELETE_ACCOUNT = 5;
	private static final int REQUEST_CLEAR_ACCOUNTS = 6;
	/**
	 * Limits the rows in the picker adapter and which entry the choice list may preselect.
	 */
	private static final int MAX_VISIBLE_ACCOUNTS = 5;
	/**
	 * Placeholder shown in the password field when the account's stored record has a sign; the
	 * login path swaps it for that sign.
	 */
	private static final String PASSWORD_MASK = "********";

	private AlertDialog accountDialog;
	private View backButton;
	private CheckBox autoLoginCheckBox;
	private View loginButton;
	private View registerButton;

	private View accountListButton;
	private EditText passwordField;
	/**
	 * Loaded in fillAccountFields and null until then; the login path and both dialogs check it
	 * for null.
	 */
	private NdLoginConfig savedLoginConfig;

	private TextView helpText;
	private LinearLayout thirdPartyContainer;
	/**
	 * Null means not loaded yet; after a failed load it is an empty Vector, so the null checks
	 * elsewhere don't request the list again.
	 */
	private List<NdThirdPartyPlatform> thirdPartyPlatforms;
	private EditText userNameField;

	private TextView noticeText;
	private ImageView logoImage;

	private View guestLinkView;

	public LoginContent(Context context) {
		super(context);
	}

	/**
	 * Sets category flag 1004 through ActivityRouter and touches no instance state.
	 */
	public static void openAccountCenter() {
		ActivityRouter.setCategoryFlag(1004, true, null);
	}

	/**
	 * Enter on the user name moves focus to the password, and enter on the password presses login;
	 * returning true consumes the action. If either field is missing, nothing is wired.
	 */
	private void bindEditorActions() {
		if ((userNameField == null) || (passwordField == null)) {
			return;
		}
		userNameField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						passwordField.requestFocus();
						return true;
					}
				});

		passwordField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						loginButton.performClick();
						return true;
					}
				});
		return;
	}

	@Override
	protected View createView(LayoutInflater layoutinflater) {
		return (ViewGroup) layoutinflater.inflate(Layout.loginFrame, null);
	}

	/**
	 * Fills the form in priority order: the saved config if its user is in accountList, else the
	 * first listed account. An intent_account extra then overrides the name, and finally the
	 * password comes from the stored record.
	 */
	private void fillAccountFields(List<String> accountList) {
		savedLoginConfig = ServiceClient.getInstance().getLoginConfig(getContext());
		boolean containUserName = false;
		if (null != savedLoginConfig && savedLoginConfig.getUserName() != null) {
			if (-1 != accountList.indexOf(savedLoginConfig.getUserName())) {
				containUserName = true;
			}
		}

		if (containUserName) {
			boolean autoLogin = savedLoginConfig.isAutoLogin();
			autoLoginCheckBox.setChecked(autoLogin);

			userNameField.setText(savedLoginConfig.getUserName());
			passwordField.setText(savedLoginConfig.getPassword());
		} else {
			// The saved config matches no listed account, so it is cleared and the checkbox is
			// reset to checked.
			ServiceClient.getInstance().clearLoginConfig(getContext());
			autoLoginCheckBox.setChecked(true);
			if (accountList.size() > 0) {
				userNameField.setText(accountList.get(0));
			}
			passwordField.setText(null);
		}

		if (ActivityRouter.getActivity() != null) {
			Intent inIntent = ActivityRouter.getActivity().getIntent();
			String inAccount = inIntent.getStringExtra("intent_account");
			if (!TextUtils.isEmpty(inAccount)) {
				userNameField.setText(inAccount);
				passwordField.setText(null);
			}
		}

		// Whenever a name is present, this replaces any password set above: the mask if the record
		// has a sign, otherwise an empty field. For example, a saved config whose account record
		// has no sign ends with an empty password.
		if (userNameField.getText() != null
				&& !TextUtils.isEmpty(userNameField.getText())) {
			AccountStore store = AccountStore.getInstance(getContext());
			AccountRecord record = store.getRecord(userNameField.getText().toString()
					.trim());
			if (record == null) {
				passwordField.setText("");
			} else {
				if (TextUtils.isEmpty(record.getSign())) {
					passwordField.setText("");
				} else {
					passwordField.setText(PASSWORD_MASK);
				}
			}
		}

		clearFocus();
	}

	@Override
	protected void bindView(View contentView) {
		// Chooses the portrait or landscape form from the current orientation; rebuildContentView
		// repeats this choice later.
		int id = ActivityRouter.isPortrait() ? Layout.loginPortrait : Layout.loginLandscape;

		((ViewGroup) contentView)
				.addView(inflate(getContext(), id, null),
						new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));

		backButton = contentView.findViewById(Id.back);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Back here clears the router history, while the rebuilt view's back button
				// resumes the host instead.
				ActivityRouter.clearHistory((ContentParams) null);
			}
		});

		registerButton = contentView.findViewById(Id.register);
		registerButton.setOnClickListener(new RegisterClickListener());

		loginButton = contentView.findViewById(Id.login);
		loginButton.setOnClickListener(new LoginClickListener());

		userNameField = (EditText) contentView.findViewById(Id.userName);
		EmailSuggestHelper.attach(userNameField);

		accountListButton = contentView.findViewById(Id.accountList);
		accountListButton.setOnClickListener(new AccountListClickListener());

		passwordField = (EditText) contentView.findViewById(Id.password);
		autoLoginCheckBox = (CheckBox) contentView.findViewById(Id.autoLogin);

		View findPasswordLink = findViewById(Id.findPassword);
		// The find-password link is always hidden.
		findPasswordLink.setVisibility(View.GONE);
		thirdPartyContainer = (LinearLayout) contentView
				.findViewById(Id.thirdPartyContainer);
		helpText = (TextView) contentView.findViewById(Id.help);
		// Help hands the typed name to PhoneBindContent.cacheAccount.
		helpText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PhoneBindContent
						.cacheAccount(userNameField.getText().toString());
			}
		});
		guestLinkView = contentView.findViewById(Id.guestLink);
		guestLinkView.setOnClickListener(new GuestClickListener());

		// During a guest session the guest link and the register button are hidden;
		// updateGuestVisibility may also hide them.
		if (PlatformFacade.getInstance().getLoginStatus() == NdLoginStatus.GuestLogin) {
			guestLinkView.setVisibility(View.GONE);
			registerButton.setVisibility(View.GONE);
		}
		bindEditorActions();
		updateGuestVisibility();
	}

	/**
	 * The account is checked first, so when both fields are empty only the account toast appears.
	 * Values are not trimmed, so a name of spaces passes.
	 */
	private boolean checkCredentials(String account, String password) {
		if ((account == null) || (account.length() == 0)) {
			ToastHelper.showToastByResId(getContext(), StringIds.accountEmpty);
			return false;
		}
		if ((password == null) || (password.length() == 0)) {
			ToastHelper.showToastByResId(getContext(), StringIds.passwordEmpty);
			return false;
		}
		return true;
	}

	private void loadAccountList() {
		// With a cached list the fields are filled at once; otherwise the list is fetched and
		// filled in the callback, which loads platforms only if they are not loaded yet.
		if (AccountStore.hasCachedAccounts()) {
			loadThirdPartyPlatforms();
			fillAccountFields(AccountStore.getCachedAccounts());

			return;
		} else {
			NdCallbackListener listener = new NdCallbackListener() {
				public void callback(int errorCode, Object response) {
					ArrayList<String> accountList = (ArrayList<String>) response;
					onAccountsLoaded(errorCode, accountList);
				}

				public void onAccountsLoaded(int errorCode,
						ArrayList<String> accountList) {
					// On an error nothing is filled and no toast is shown.
					if (0 == errorCode) {
						if (null == thirdPartyPlatforms) {
							loadThirdPartyPlatforms();
						}

						if (accountList != null) {
							fillAccountFields(accountList);
						}
					}
				}
			};

			replaceListener(REQUEST_LOGIN, listener, true);
			ServiceClient.getInstance().fetchAccountList(getContext(), listener);
		}
	}

	private void loadPlatformIcon(NdThirdPartyPlatform platform,
			final ImageView iconView) {
		PlatformIconCallback callback = new PlatformIconCallback(iconView,
				platform);
		// Uses addListener rather than a keyed slot, so each icon request keeps its own callback.
		addListener(callback);
		ServiceClient.getInstance().fetchPlatformIcon(platform.getType(),
				platform.getCheckSum(), getContext(), callback);
	}

	private void loadThirdPartyPlatforms() {
		NdCallbackListener listener = new NdCallbackListener<List<NdThirdPartyPlatform>>() {
			public void callback(int errorCode,
					List<NdThirdPartyPlatform> platformList) {
				onPlatformsLoaded(errorCode, platformList);
			}

			public void onPlatformsLoaded(int errorCode,
					List<NdThirdPartyPlatform> platformList) {
				setLoading(false);
				if (0 == errorCode) {
					// The received list is sorted through ThirdPlatformStore before it is stored
					// and shown.
					thirdPartyPlatforms = platformList;
					ThirdPlatformStore store = new ThirdPlatformStore(
							getContext());
					thirdPartyPlatforms = store.sortPlatforms(getContext(),
							thirdPartyPlatforms);
					showThirdPartyPlatforms(thirdPartyPlatforms);
				} else {
					thirdPartyPlatforms = new Vector<NdThirdPartyPlatform>();
					ToastHelper.showErrorToast(this, getContext(), errorCode);
				}
			}
		};

		// Same pattern as the other requests: clear loading, register under
		// REQUEST_THIRD_PARTY_LIST, then show loading while the fetch runs.
		setLoading(false);
		replaceListener(REQUEST_THIRD_PARTY_LIST, listener, true);
		setLoading(true);
		ServiceClient.getInstance().fetchThirdPartyPlatforms(getContext(), listener);
	}

	@Override
	protected void setupView() {
		// Resets the inherited frame settings: no title, no name, no click handler, no back
		// navigation and no scrolling.
		refreshPending = false;
		focused = false;

		title = null;
		hasTitle = false;
		name = null;
		clickListener = null;

		allowBack = false;
		scrollable = false;
	}

	/**
	 * Single-choice dialog over the cached accounts that preselects the typed name only when it is
	 * among the first MAX_VISIBLE_ACCOUNTS entries; a match at index 6, for example, shows no
	 * selection.
	 */
	private void showAccountChoiceList() {
		List<String> accountList = AccountStore.getCachedAccounts();
		Vector<String> accountChoiceList = new Vector<String>();
		if (accountList != null) {
			accountChoiceList.addAll(accountList);
		}

		ActivityRouter.hideKeyboard();

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setTitle(StringIds.chooseAccount);
		int currIndex = -1;
		String accountKey = userNameField.getText().toString();
		if ((accountKey != null)) {
			int i = 0;
			for (String element : accountChoiceList) {
				if (accountKey.equals(element)) {
					currIndex = i;
					break;
				}
				i++;
			}
		}

		if (currIndex >= MAX_VISIBLE_ACCOUNTS) {
			currIndex = -1;
		}

		CharSequence[] items = accountChoiceList
				.toArray(new CharSequence[accountChoiceList.size()]);
		builder.setSingleChoiceItems(items, currIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						String currentAccount = userNameField.getText()
								.toString();
						String newAccount = accountChoiceList.get(item)
								.toString();

						// When switching to a different account while a saved config exists, the
						// password is refilled only if the config belongs to the new account and
						// has a saved password; otherwise the field is cleared.
						if ((null != savedLoginConfig)
								&& ((currentAccount == null)
										|| (newAccount == null) || (!newAccount
										.equals(currentAccount)))) {
							String configAccount = savedLoginConfig
									.getUserName();
							String configPassword = savedLoginConfig
									.getPassword();
							boolean bSavePassword = savedLoginConfig
									.isSavePassword();
							if ((configAccount != null)
									&& configAccount.equals(newAccount)
									&& bSavePassword && configPassword != null) {
								passwordField.setText(configPassword);
							} else {
								passwordField.setText(null);
							}
						}

						userNameField.setText(newAccount);
						dialog.cancel();
					}
				});

		builder.setNegativeButton(StringIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();

					}
				});
		accountDialog = builder.show();
		accountDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Picker built on AccountAdapter, with a delete button on each row, an optional clear-all
	 * button and cancel.
	 */
	private void showAccountPicker() {
		ActivityRouter.hideKeyboard();

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setTitle(StringIds.chooseAccount);
		final AccountAdapter adapter = new AccountAdapter(getContext(), this,
				Layout.accountItem, Id.accountName);
		adapter.setSelectedAccount(userNameField.getText().toString());
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Guards against an index beyond the visible rows by simply closing the
						// dialog.
						if (item >= adapter.getCount()) {
							dialog.cancel();
							return;
						}

						String currentAccount = userNameField.getText()
								.toString();
						String newAccount = adapter.getAccountAt(item)
								.toString();

						if ((null != savedLoginConfig)
								&& ((currentAccount == null)
										|| (newAccount == null) || (!newAccount
										.equals(currentAccount)))) {
							String configAccount = savedLoginConfig
									.getUserName();
							String configPassword = savedLoginConfig
									.getPassword();
							boolean bSavePassword = savedLoginConfig
									.isSavePassword();
							if ((configAccount != null)
									&& configAccount.equals(newAccount)
									&& bSavePassword && configPassword != null) {
								passwordField.setText(configPassword);
							} else {
								passwordField.setText(null);
							}
						}
						// The suggestion helper is detached while the name is set in code and
						// attached again afterwards; the cursor is moved to the end of the name.
						EmailSuggestHelper.detach(userNameField);
						userNameField.setText(newAccount);
						userNameField.setSelection(userNameField.getText()
								.length());
						EmailSuggestHelper.attach(userNameField);
						// As in fillAccountFields, the final password is the mask for a record
						// with a sign and empty otherwise, which overrides the refill above.
						AccountStore store = AccountStore
								.getInstance(getContext());
						AccountRecord record = store.getRecord(newAccount);
						if (record == null
								|| TextUtils.isEmpty(record.getSign())) {
							passwordField.setText("");
						} else {
							passwordField.setText(PASSWORD_MASK);
						}
						dialog.cancel();
					}
				});

		// Clear-all is offered when clearing is allowed, when the account list is not restricted,
		// or when the restriction is overridden.
		if (ServiceClient.getInstance().canClearAccounts()
				|| (!ServiceClient.getInstance().isAccountListRestricted() || ServiceClient.getInstance().isRestrictionOverridden())) {
			builder.setNeutralButton(StringIds.clearAccounts,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								int whichButton) {
							NdCallbackListener listener = new NdCallbackListener (){
								public void callback(int errorCode, Object response) {
									setLoading(false);
									// On success the adapter empties, the dialog closes and both
									// fields are blanked; on an error the dialog stays open and a
									// toast is shown.
									if (0 == errorCode) {
										adapter.clear();
										dialog.cancel();

										userNameField.setText("");
										passwordField.setText("");
									} else {
										ToastHelper.showErrorToast(this, getContext(), errorCode);
									}
								}
							} ;
							replaceListener(REQUEST_CLEAR_ACCOUNTS, listener,
									true);
							setLoading(true);
							ServiceClient.getInstance().deleteAccount("", getContext(), listener);
							
						}
					});
		}

		builder.setNegativeButton(StringIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();

					}
				});

		accountDialog = builder.show();
		accountDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Shows as many platform icons as fit the screen width, replacing the overflow with a more
	 * icon that opens the full list; a null or empty list hides the panel.
	 */
	private void showThirdPartyPlatforms(List<NdThirdPartyPlatform> platformList) {
		if (null == platformList || platformList.size() == 0) {
			findViewById(Id.thirdPartyPanel).setVisibility(View.GONE);
			return;

		}

		findViewById(Id.thirdPartyPanel).setVisibility(View.VISIBLE);

		thirdPartyContainer.removeAllViews();

		// Slots = (screen width − container padding − 2 × margin) ÷ (icon size + 2 × icon
		// padding), using integer division. For example, width 720, padding 10+10, margin 20, icon
		// 48 and icon padding 6 give (720−20−40) ÷ 60 = 11.
		int maxIconCount = ((getContext().getApplicationContext()
				.getResources().getDisplayMetrics().widthPixels
				- thirdPartyContainer.getPaddingLeft() - thirdPartyContainer
				.getPaddingRight()) - 2 * (int) getContext().getResources()
				.getDimension(Dimension.thirdPartyMargin))
				/ ((int) (getContext().getResources()
						.getDimension(Dimension.platformIconSize) + 2.0f
						* getContext().getResources().getDimension(
								Dimension.platformIconPadding)));
		int platformCount = platformList.size();
		// When not all platforms fit, one slot is kept for the more icon: with 11 slots and 15
		// platforms, 10 platform icons plus the more icon are shown.
		if (platformCount > maxIconCount) {
			platformCount = maxIconCount - 1;
		}

		for (int i = 0; i < platformCount; i++) {
			ImageView iconLabel = (ImageView) LayoutInflater.from(getContext())
					.inflate(Layout.platformIcon, null);
			loadPlatformIcon(platformList.get(i), iconLabel);

			// The tag carries the platform so the click handler knows which one was chosen.
			iconLabel.setTag(platformList.get(i));

			LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
					(int) getContext().getResources().getDimension(
							Dimension.platformIconSize), (int) getContext().getResources()
							.getDimension(Dimension.platformIconSize));

			thirdPartyContainer.addView(iconLabel, imgParams);
			iconLabel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					ContentParams param = new ContentParams(4002);

					param.putExtra("platform", v.getTag());

					// Login type 1 opens category 1008 and any other type opens 1012, each given
					// the platform in a 4002 parameter.
					if (((NdThirdPartyPlatform) v.getTag()).getLoginType() == 1) {
						ActivityRouter.popCategory(1008, param);
					} else {
						ActivityRouter.popCategory(1012, param);
					}
				}
			});
		}

		// Only true when some platforms were left out above.
		if (platformCount != platformList.size()) {
			ImageView moreIcon = (ImageView) LayoutInflater.from(getContext())
					.inflate(Layout.platformIcon, null);
			moreIcon.setImageResource(DrawableIds.morePlatforms);

			LinearLayout.LayoutParams linearlayout_LayoutParams = new LinearLayout.LayoutParams(
					(int) getContext().getResources().getDimension(
							Dimension.platformIconSize), (int) getContext().getResources()
							.getDimension(Dimension.platformIconSize));

			thirdPartyContainer.addView(moreIcon,
					linearlayout_LayoutParams);
			moreIcon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					ContentParams param = new ContentParams(4001);
					// Hands over the stored thirdPartyPlatforms field, not the platformList
					// argument.
					param.putExtra("list",
							thirdPartyPlatforms);
					ActivityRouter.popCategory(1005, param);
				}
			});

		}

	}

	@Override
	public NdFrameInnerContent selectPage(int requestCode) {
		// Rebuilds the form for the current orientation, then reapplies the guest visibility and
		// redraws any loaded platforms before delegating.
		rebuildContentView();
		updateGuestVisibility();
		if (thirdPartyPlatforms != null) {
			showThirdPartyPlatforms(thirdPartyPlatforms);
		}
		return super.selectPage(requestCode);
	}

	/**
	 * Inflates a fresh form for the current orientation and rebinds every field and listener to
	 * the new views.
	 */
	private void rebuildContentView() {
		int id = ActivityRouter.isPortrait() ? Layout.loginPortrait : Layout.loginLandscape;

		View tempNode = this.inflate(getContext(), id, null);
		backButton = tempNode.findViewById(Id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityRouter.resumeHost();
			}
		});
		registerButton = tempNode.findViewById(Id.register);
		registerButton.setOnClickListener(new RegisterClickListener());

		loginButton = tempNode.findViewById(Id.login);
		loginButton.setOnClickListener(new LoginClickListener());

		userNameField = (EditText) tempNode.findViewById(Id.userName);
		// The new view is not attached yet, so findViewById still returns the old field and its
		// text is copied; this has to happen before node.removeAllViews.
		EditText oldUserNameEdit = (EditText) findViewById(Id.userName);
		userNameField.setText(oldUserNameEdit.getText());
		EmailSuggestHelper.attach(userNameField);

		accountListButton = tempNode.findViewById(Id.accountList);
		accountListButton.setOnClickListener(new AccountListClickListener());

		passwordField = (EditText) tempNode.findViewById(Id.password);
		EditText oldPasswordEdit = (EditText) findViewById(Id.password);
		passwordField.setText(oldPasswordEdit.getText());
		autoLoginCheckBox = (CheckBox) tempNode.findViewById(Id.autoLogin);
		View findPasswordLink = findViewById(Id.findPassword);
		findPasswordLink.setVisibility(View.GONE);
		thirdPartyContainer = (LinearLayout) tempNode
				.findViewById(Id.thirdPartyContainer);
		helpText = (TextView) tempNode.findViewById(Id.help);
		helpText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PhoneBindContent
						.cacheAccount(userNameField.getText().toString());
			}
		});
		// swap the old layout for the freshly inflated one, keeping the typed text
		ViewGroup node = (ViewGroup) getChildAt(0);
		node.removeAllViews();
		node.addView(tempNode, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		guestLinkView = tempNode.findViewById(Id.guestLink);
		guestLinkView.setOnClickListener(new GuestClickListener());
		if (PlatformFacade.getInstance().getLoginStatus() == NdLoginStatus.GuestLogin) {
			guestLinkView.setVisibility(View.GONE);
			registerButton.setVisibility(View.GONE);
		}

		bindEditorActions();
	}

	/**
	 * Hides the register button and guest link when ServiceClient says so; it runs after binding
	 * and on each page selection.
	 */
	private void updateGuestVisibility() {
		
		 if (ServiceClient.getInstance().shouldHideRegister(getContext())) {
			 registerButton.setVisibility(View.GONE);
			 guestLinkView.setVisibility(View.GONE);
			 }
	}

	@Override
	protected void updateContent(boolean reenterTab, int reloadType) {
		// Work happens only on re-entry: guest sessions load platforms once, logged-in users load
		// the account list, and anyone else first starts a session through requestLogin. Platforms
		// already loaded are then redrawn.
		clearFocus();
		if (reenterTab) {
			if (PlatformFacade.getInstance().getLoginStatus() == NdLoginStatus.GuestLogin) {
				if (null == thirdPartyPlatforms) {
					loadThirdPartyPlatforms();
				}
			} else if (PlatformFacade.getInstance().isLogined()) {
				loadAccountList();
			} else {
				requestLogin();
			}

			if (null == thirdPartyPlatforms) {
			}

			if (null != thirdPartyPlatforms) {
				showThirdPartyPlatforms(thirdPartyPlatforms);
			}
		}
	}

	/**
	 * Starts a session and loads the account list on success; on failure it only shows a toast.
	 */
	private void requestLogin() {
		NdCallbackListener listener = new NdCallbackListener() {
			public void callback(int errorCode, Object response) {
				setLoading(false);
				if (0 == errorCode) {
					loadAccountList();
				} else {
					ToastHelper.showErrorToast(this, getContext(), errorCode);
				}
			}
		};

		setLoading(false);
		replaceListener(REQUEST_LOGIN, listener, true);
		setLoading(true);
		ServiceClient.getInstance().initSession(getContext(), listener);
	}
}
