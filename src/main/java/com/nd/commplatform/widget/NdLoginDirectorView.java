/*
 * Panel that either offers a login button or runs an automatic login. When auto login is on, a
 * forced update disables the button and polls every two seconds for a saved account, starting
 * login once one appears. After too many checks it gives up and shows the button. The login result
 * comes back through finishLoginProcess, which tells the activity router on success and restores
 * the button otherwise.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.entry.NdLoginConfig;
import com.nd.commplatform.request.ActivityRouter;
import com.nd.commplatform.internal.core.AppResources;
import com.nd.commplatform.request.PlatformFacade;
import com.nd.commplatform.request.ServiceClient;

public class NdLoginDirectorView extends NdFrameInnerContent implements
		View.OnClickListener, NdMiscCallbackListener.OnLoginProcessListener {
	private Button loginButton;

	@Override
	public void onClick(View v) {
		ActivityRouter.switchAccount(this);
	}

	/**
	 * Static, so every instance shares it: a panel created while another is logging in shows the
	 * disabled button.
	 */
	private static boolean loggingIn = false;

	private void resetLoginState() {
		loggingIn = false;
		showLoginButton();
	}

	private boolean hasSavedAccount() {
		String account = ServiceClient.getInstance().getSavedAccount();
		// An account made only of whitespace counts as no account.
		return account != null && !account.trim().equals("");
	}

	/**
	 * Starts login at once when an account is saved; otherwise it posts a check two seconds later.
	 */
	private void scheduleCheck() {
		if (hasSavedAccount()) {
			startLogin();
		} else {
			checkHandler.sendEmptyMessageDelayed(0, CHECK_DELAY_MS);
		}
	}

	@Override
	public void finishLoginProcess(int resultCode) {
		loggingIn = false;
		// A result of 0 is treated as success.
		if (resultCode == 0) {
			ActivityRouter.onLoginStateChanged(true);
		} else {
			showLoginButton();
		}
	}

	public NdLoginDirectorView(Context context) {
		super(context);
	}

	public NdLoginDirectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private class LoginCheckHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Counts checks: counts 1 to 5 without an account schedule another check, and the
			// sixth gives up. With the 2000 ms delay, polling lasts about twelve seconds.
			++checkCount;
			if (hasSavedAccount()) {
				startLogin();
			} else if (checkCount > MAX_CHECK_COUNT) {
				resetLoginState();
			} else {
				scheduleCheck();
			}
		}
	}

	/**
	 * Created during construction, so it uses the looper of the constructing thread, normally the
	 * UI thread. That lets handleMessage update views.
	 */
	private LoginCheckHandler checkHandler = new LoginCheckHandler();
	private static final int CHECK_DELAY_MS = 2000;
	private int checkCount = 0;
	private static final int MAX_CHECK_COUNT = 5;

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(AppResources.Layout.loginDirector, null);
	}

	@Override
	protected void setupView() {
		refreshPending = false;
		focused = false;
		hasTitle = false;
		allowBack = true;
		scrollable = true;
	}

	@Override
	protected void bindView(View view) {
		loginButton = (Button) view.findViewById(AppResources.Id.loginButton);
		// Hidden until updateContent decides between the login look and the auto-login look.
		loginButton.setVisibility(INVISIBLE);
	}

	private void showLoginButton() {
		loginButton.setOnClickListener(this);
		loginButton.setBackgroundResource(AppResources.DrawableIds.loginButtonBackground);
		loginButton.setText(AppResources.StringIds.login);
		loginButton.setVisibility(VISIBLE);
	}

	/**
	 * With no listener and no background, the button reads as a status label.
	 */
	private void showDisabledButton() {
		loginButton.setOnClickListener(null);
		loginButton.setBackgroundDrawable(null);
		loginButton.setText(AppResources.StringIds.autoLoggingIn);
		loginButton.setVisibility(VISIBLE);
	}

	/**
	 * A forced update may start auto login; a non-forced one only redraws the button to match
	 * loggingIn.
	 */
	@Override
	protected void updateContent(boolean force, int requestCode) {
		if (force) {
			if (!loggingIn) {
				if (isAutoLoginEnabled()) {
					loggingIn = true;
					showDisabledButton();
					scheduleCheck();
				} else {
					showLoginButton();
				}
			} else {
				showDisabledButton();
			}
		} else {
			if (loggingIn) {
				showDisabledButton();
			} else {
				showLoginButton();
			}
		}
	}

	private boolean isAutoLoginEnabled() {
		NdLoginConfig loginConfig = ServiceClient.getInstance()
				.getLoginConfig(getContext());
		return loginConfig != null && loginConfig.isAutoLogin();
	}

	private void startLogin() {
		PlatformFacade facade = PlatformFacade.getInstance();
		// This panel is passed as the result listener, so finishLoginProcess runs when the login
		// ends.
		facade.login(getContext(), true, "", this);
	}
}
