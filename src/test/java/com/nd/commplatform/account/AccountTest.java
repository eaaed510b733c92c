package com.nd.commplatform.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nd.commplatform.NdBroadcastManager;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.PlatformTest;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSLoginActivity;
import com.nd.commplatform.request.AccountStore;
import com.nd.commplatform.request.ServiceClient;
import com.nd.commplatform.request.UserPrefs;
import com.nd.commplatform.request.VirtualPayState;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Base of the account tests: the login screen as a player uses it, and the login broadcast the game hears. */
public abstract class AccountTest extends PlatformTest {

	/** LOGIN_STATUS of the last login broadcast, null before one. */
	protected Integer broadcastStatus;

	/**
	 * A fresh process on a fresh device: the library's static login state of an earlier test in
	 * this JVM is dropped, and the device has an Android id (every phone has one; Robolectric's has
	 * none until it is set).
	 */
	@Before
	public void freshDevice() {
		UserPrefs.session = null;
		ServiceClient.getInstance().clearLoginState();
		AccountStore.clear();
		VirtualPayState.reset();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
	}

	protected void listenForLoginBroadcast(Activity game) {
		broadcastStatus = null;
		game.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcastStatus = intent.getIntExtra(NdBroadcastManager.LOGIN_STATUS, Integer.MIN_VALUE);
			}
		}, new IntentFilter(NdBroadcastManager.LOGIN_ACTION));
	}

	/** Starts the activity the game's last call opened. */
	protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * ndLogin opens the login screen; returns it once it has loaded the device's accounts (it then
	 * shows the last one, or on a device with none checks its auto-login box). The game's listener
	 * stores the code in loginResult.
	 */
	protected Activity openLoginScreen(Activity game) {
		loginResult = null;
		NdCommplatform.getInstance().ndLogin(game, code -> loginResult = code);
		final Activity login = startedActivity(game, SNSLoginActivity.class);
		waitFor(() -> ((CheckBox) login.findViewById(R.id.autoLogin)).isChecked()
				|| ((EditText) login.findViewById(R.id.userName)).length() > 0);
		return login;
	}

	/** Waits until the screen holds the view (pages are shown a moment after they are opened). */
	@SuppressWarnings("unchecked")
	protected static <V extends View> V waitForView(Activity activity, int id) {
		waitFor(() -> activity.findViewById(id) != null);
		return (V) activity.findViewById(id);
	}

	/** Types the name and password into the login screen and presses login. */
	protected static void typeAndLogin(Activity login, String userName, String password) {
		((EditText) login.findViewById(R.id.userName)).setText(userName);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	/** Logs in from the login screen and waits until the screen closed and the game heard the result. */
	protected Activity loginAndFinish(Activity game, String userName, String password) {
		final Activity login = openLoginScreen(game);
		typeAndLogin(login, userName, password);
		waitFor(() -> login.isFinishing() && loginResult != null);
		return login;
	}
}
