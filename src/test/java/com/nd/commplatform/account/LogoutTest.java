package com.nd.commplatform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NdLoginStatus;
import com.nd.commplatform.example.ExampleGame;

import org.junit.Test;

public class LogoutTest extends AccountTest {

	@Test
	public void logsOutKeepingOrResettingAutoLogin() {
		String uin = server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		NdCommplatform nd = NdCommplatform.getInstance();
		loginAndFinish(game, "alice", "secret1");
		assertTrue(server.isOnline(uin));

		// logging out keeps auto-login: the next ndLogin needs no screen
		nd.ndLogout(NdCommplatform.LOGOUT_TO_NON_RESET_AUTO_LOGIN_CONFIG, game);
		assertFalse(nd.isLogined());
		assertEquals(NdLoginStatus.NotLogin, nd.ndGetLoginStatus());
		assertNull(nd.getLoginUin());
		// The server marks the account offline asynchronously, so the check has to wait for it.
		waitFor(() -> !server.isOnline(uin));
		assertTrue(nd.isAutoLogin(game));
		loginResult = null;
		nd.ndLogin(game, code -> loginResult = code);
		waitFor(() -> loginResult != null);
		assertEquals(0, loginResult.intValue());
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(nd.isLogined());

		// resetting auto-login: ndLogin shows the screen, with the saved account ready to log in
		nd.ndLogout(NdCommplatform.LOGOUT_TO_RESET_AUTO_LOGIN_CONFIG, game);
		assertFalse(nd.isLogined());
		assertFalse(nd.isAutoLogin(game));
		final Activity login = openLoginScreen(game);
		assertEquals("alice", ((EditText) login.findViewById(R.id.userName)).getText().toString());
		// The saved password shows as eight stars whatever its real length; "secret1" has only
		// seven characters.
		assertEquals("********", ((EditText) login.findViewById(R.id.password)).getText().toString());
		// Pressing login on the prefilled screen uses the saved credentials, with nothing typed.
		login.findViewById(R.id.login).performClick();
		waitFor(() -> login.isFinishing() && loginResult != null);
		assertEquals(0, loginResult.intValue());
		assertEquals(uin, nd.getLoginUin());
	}
}
