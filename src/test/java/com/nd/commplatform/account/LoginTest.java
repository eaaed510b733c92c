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
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AccountTest {

	@Test
	public void logsInFromTheLoginScreen() {
		server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		listenForLoginBroadcast(game);
		assertFalse(NdCommplatform.getInstance().isLogined());
		assertEquals(NdLoginStatus.NotLogin, NdCommplatform.getInstance().ndGetLoginStatus());

		loginAndFinish(game, "alice", "secret1");
		// The result reaches both the listener and the login broadcast, each with 0.
		assertEquals(0, loginResult.intValue());
		assertEquals(Integer.valueOf(0), broadcastStatus);
		assertTrue(NdCommplatform.getInstance().isLogined());
		assertEquals(NdLoginStatus.AccountLogin, NdCommplatform.getInstance().ndGetLoginStatus());
		assertEquals(server.uinOf("alice"), NdCommplatform.getInstance().getLoginUin());
		// A login from the screen turns on auto-login for later starts.
		assertTrue(NdCommplatform.getInstance().isAutoLogin(game));
	}

	@Test
	public void logsInAgainWithTheSavedAccount() {
		server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		loginAndFinish(game, "alice", "secret1");
		NdCommplatform.getInstance().ndLogout(0, game);
		assertFalse(NdCommplatform.getInstance().isLogined());

		// the next start: ndLoginEx, no listener, logs in with the saved account without a screen
		listenForLoginBroadcast(game);
		// Without a listener, the result comes only by broadcast, so the wait is on
		// broadcastStatus.
		NdCommplatform.getInstance().ndLoginEx(game);
		waitFor(() -> broadcastStatus != null);
		// Auto-login with the saved account opens no login screen.
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(Integer.valueOf(0), broadcastStatus);
		assertEquals(server.uinOf("alice"), NdCommplatform.getInstance().getLoginUin());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndGivingUpReportsCancel() {
		server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		Activity login = openLoginScreen(game);
		typeAndLogin(login, "alice", "nope");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The toast shows the server's own message, and the password field is cleared for a new
		// try.
		assertEquals("The password is wrong.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertFalse(NdCommplatform.getInstance().isLogined());

		login.findViewById(R.id.back).performClick();
		waitFor(() -> loginResult != null);
		// Leaving the screen with back reports -12 to the listener.
		assertEquals(-12, loginResult.intValue());
	}
}
