package com.nd.commplatform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.activity.SNSLoginActivity;
import com.nd.commplatform.entry.NdSetEnum;
import com.nd.commplatform.example.ExampleGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SwitchAccountTest extends AccountTest {

	@Test
	public void switchesToAnotherAccountAndManagesTheSavedOnes() {
		server.addAccount("alice", "secret1");
		server.addAccount("bob", "secret2");
		ExampleGame game = startGame();
		NdCommplatform nd = NdCommplatform.getInstance();
		loginAndFinish(game, "alice", "secret1");

		// ndSwitchAccount logs out and opens the login screen, which offers the last account
		loginResult = null;
		nd.ndSwitchAccount(game, code -> loginResult = code);
		// ndSwitchAccount logs out and starts the login screen itself.
		final Activity login = startedActivity(game, SNSLoginActivity.class);
		// The last account is filled in after the screen opens, so wait for it before typing.
		waitFor(() -> "alice".equals(((EditText) login.findViewById(R.id.userName)).getText().toString()));
		typeAndLogin(login, "bob", "secret2");
		waitFor(() -> login.isFinishing() && loginResult != null);
		assertEquals(0, loginResult.intValue());
		assertEquals(server.uinOf("bob"), nd.getLoginUin());

		// page 1015 lists the saved accounts, the current one first; another one logs in with its saved sign
		loginResult = null;
		assertEquals(0, nd.ndEnterAccountManage(game, code -> loginResult = code));
		final Activity manage = startedActivity(game, SNSControlCenterActivity.class);
		ListView accounts = accountList(manage);
		// Row order puts the current account first: bob, who is logged in, then alice.
		assertEquals("bob", rowName(accounts, 0));
		assertEquals("alice", rowName(accounts, 1));
		// Logging in from a row uses the sign saved with that account; no password is typed.
		accounts.getChildAt(1).findViewById(R.id.account_login).performClick();
		waitFor(() -> manage.isFinishing() && loginResult != null);
		assertEquals(0, loginResult.intValue());
		assertEquals(server.uinOf("alice"), nd.getLoginUin());

		// editing: a saved account is deleted from the list
		nd.ndEnterAccountManage(game, null);
		final Activity manage2 = startedActivity(game, SNSControlCenterActivity.class);
		final ListView accounts2 = accountList(manage2);
		manage2.findViewById(R.id.edit_button).performClick();
		// In edit mode a row must be selected before its delete button acts on it.
		accounts2.getChildAt(1).findViewById(R.id.account_item_container).performClick();
		// Alice is now current, so row 1 is bob; deleting it leaves only alice.
		accounts2.getChildAt(1).findViewById(R.id.account_delete).performClick();
		waitFor(() -> accounts2.getAdapter().getCount() == 1);
		// The row is read through the adapter, since the list's child views may not be laid out
		// again yet.
		assertEquals("alice", ((TextView) accounts2.getAdapter().getView(0, null, accounts2).findViewById(R.id.account_name)).getText().toString());
	}

	@Test
	public void theSettingsSwitchTellsTheGameAndCanRestartIt() {
		server.addAccount("alice", "secret1");
		server.addAccount("bob", "secret2");
		ExampleGame game = startGame();
		NdCommplatform nd = NdCommplatform.getInstance();
		loginAndFinish(game, "alice", "secret1");
		final List<Integer> heard = new ArrayList<>();
		nd.setOnSwitchAccountListener(heard::add);

		// settings (page 5): switching asks first, tells the game -50, then the login screen logs the other player in
		Activity settings = openSettingsAndSwitch(game);
		waitFor(() -> !heard.isEmpty());
		// The game hears -50 when the switch is confirmed, then 0 once the new login succeeds.
		assertEquals(Arrays.asList(-50), heard);
		final Activity login = startedActivity(settings, SNSLoginActivity.class);
		// The login screen fills in a saved account asynchronously; wait before typing over it.
		waitFor(() -> ((EditText) login.findViewById(R.id.userName)).length() > 0);
		typeAndLogin(login, "bob", "secret2");
		waitFor(() -> heard.size() == 2);
		assertEquals(Arrays.asList(-50, 0), heard);
		assertEquals(server.uinOf("bob"), nd.getLoginUin());

		// a game that restarts on a switch: the switch tells it -51 and starts it again
		nd.setRestartWhenSwitchAccount(true);
		assertTrue(nd.isRestartWhenSwitchAccount());
		ComponentName launcher = new ComponentName(game, ExampleGame.class);
		// The game is registered as the MAIN/LAUNCHER activity so the platform can resolve the
		// launch intent it uses to restart.
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, main);
		heard.clear();
		settings = openSettingsAndSwitch(game);
		waitFor(() -> !heard.isEmpty());
		// With restart on, the game hears -51, and the game itself is started again from the
		// settings screen.
		assertEquals(Arrays.asList(-51), heard);
		assertEquals(launcher, shadowOf(settings).getNextStartedActivity().getComponent());
	}

	/** Opens the settings and confirms "switch account" there; returns the settings screen. */
	private static Activity openSettingsAndSwitch(Activity game) {
		assertEquals(0, NdCommplatform.getInstance().ndEnterSetting(NdSetEnum.MORE, game));
		Activity settings = startedActivity(game, SNSControlCenterActivity.class);
		waitForView(settings, R.id.logout_item).performClick();
		// Switching asks for confirmation in a dialog; the positive button goes ahead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return settings;
	}

	private static ListView accountList(Activity page) {
		final ListView list = waitForView(page, R.id.account_list);
		// The rows exist only after the list is laid out; these tests always have exactly two
		// saved accounts.
		waitFor(() -> list.isShown() && list.getChildCount() == 2);
		return list;
	}

	private static String rowName(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.account_name)).getText().toString();
	}
}
