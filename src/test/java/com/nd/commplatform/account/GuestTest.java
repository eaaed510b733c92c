package com.nd.commplatform.account;

import static com.nd.commplatform.appcenter.AppCenterScreens.find;
import static com.nd.commplatform.appcenter.AppCenterScreens.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.entry.NdLoginStatus;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.request.RegisterContent2;
import com.nd.commplatform.request.UserCenterContent;

import org.junit.Test;

public class GuestTest extends AccountTest {

	@Test
	public void playsAsAGuestThenKeepsTheProgressAsAnAccount() {
		ExampleGame game = startGame();
		NdCommplatform nd = NdCommplatform.getInstance();
		// a device with no account logs in as a guest, and as the same guest on the next start
		nd.ndLoginEx(game, code -> loginResult = code);
		waitFor(() -> loginResult != null);
		assertEquals(0, loginResult.intValue());
		// A guest login with a result of 0 must open no activity; the guest account is made
		// without any screen.
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(NdLoginStatus.GuestLogin, nd.ndGetLoginStatus());
		String guestUin = nd.getLoginUin();
		assertNotNull(guestUin);
		nd.ndLogout(0, game);
		loginResult = null;
		nd.ndLoginEx(game, code -> loginResult = code);
		waitFor(() -> loginResult != null);
		// Logging in again on the same device must give back the same uin, so the device keeps the
		// guest identity.
		assertEquals(guestUin, nd.getLoginUin());

		// the guest registers on page 1014 and stays the same player
		loginResult = null;
		assertEquals(0, nd.ndGuestRegist(game, "Keep your progress", code -> loginResult = code));
		final Activity page = startedActivity(game, SNSControlCenterActivity.class);
		// The tip passed to ndGuestRegist is shown on the page; wait for it so the fields below
		// exist before they are filled.
		waitFor(() -> "Keep your progress".equals(((TextView) page.findViewById(R.id.registerTips)).getText().toString()));
		((EditText) page.findViewById(R.id.registerAccount)).setText("bob@example.com");
		((EditText) page.findViewById(R.id.registerPassword)).setText("secret22");
		page.findViewById(R.id.registerSubmit).performClick();
		waitFor(() -> page.isFinishing() && loginResult != null);
		// The registration is reported to the listener as -31, not 0, even though the player ends
		// up logged in.
		assertEquals(-31, loginResult.intValue());
		assertEquals(NdLoginStatus.AccountLogin, nd.ndGetLoginStatus());
		// The guest's uin carries over to the new account, and the server maps the new name to
		// that same uin.
		assertEquals(guestUin, nd.getLoginUin());
		assertEquals(guestUin, server.uinOf("bob@example.com"));

		// only a guest can register this way
		assertEquals(-1, nd.ndGuestRegist(game, "", null));
	}

	@Test
	public void aGuestGetsTheRegisterPageInThePlatformThenTheFullPagesOnceRegistered() {
		ExampleGame game = startGame();
		NdCommplatform nd = NdCommplatform.getInstance();
		nd.ndLoginEx(game, code -> loginResult = code);
		waitFor(() -> loginResult != null);
		assertEquals(0, nd.ndEnterPlatform(0, game));
		Activity centre = startedActivity(game, SNSControlCenterActivity.class);
		waitForPage(centre, RegisterContent2.class);
		// A guest sees only the register page in the platform, never the user centre.
		assertTrue(find(centre, UserCenterContent.class).isEmpty());

		((EditText) centre.findViewById(R.id.registerAccount)).setText("carol@example.com");
		((EditText) centre.findViewById(R.id.registerPassword)).setText("secret33");
		centre.findViewById(R.id.registerSubmit).performClick();
		waitForPage(centre, UserCenterContent.class);
		// Registering inside the platform keeps the activity open and moves it on to the user
		// centre page.
		assertFalse(centre.isFinishing());
		assertEquals(NdLoginStatus.AccountLogin, nd.ndGetLoginStatus());
	}

	@Test
	public void theDoneKeyOnThePasswordDoesNotRegisterWhileTheAgreementIsUnticked() {
		ExampleGame game = startGame();
		NdCommplatform nd = NdCommplatform.getInstance();
		nd.ndLoginEx(game, code -> loginResult = code);
		waitFor(() -> loginResult != null);
		// Reset so the later wait sees only the registration's result, not the login's.
		loginResult = null;
		nd.ndGuestRegist(game, "", code -> loginResult = code);
		final Activity page = startedActivity(game, SNSControlCenterActivity.class);
		waitForPage(page, RegisterContent2.class);
		// the agreement starts ticked: the player unticks it and presses done on the password
		page.findViewById(R.id.registerAgree).performClick();
		((EditText) page.findViewById(R.id.registerAccount)).setText("carol@example.com");
		EditText password = page.findViewById(R.id.registerPassword);
		password.setText("secret33");
		// With the agreement unticked, the done key must not submit, so "carol" must never reach
		// the server.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);

		// ticked again, the done key registers, and the page closes once the server has answered
		page.findViewById(R.id.registerAgree).performClick();
		((EditText) page.findViewById(R.id.registerAccount)).setText("dave@example.com");
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> page.isFinishing() && loginResult != null);
		// Only the second, ticked attempt registered an account.
		assertNull(server.uinOf("carol@example.com"));
		assertNotNull(server.uinOf("dave@example.com"));
	}

	@Test
	public void theLoginScreensGuestLinkLogsInAsAGuest() {
		ExampleGame game = startGame();
		Activity login = openLoginScreen(game);
		TextView link = (TextView) login.findViewById(R.id.guestLink);
		// The link text comes from the loginGuest string resource.
		assertEquals(login.getString(R.string.loginGuest), link.getText().toString());
		link.performClick();
		// The guest login closes the login screen and reports 0 to the listener.
		waitFor(() -> login.isFinishing() && loginResult != null);
		assertEquals(0, loginResult.intValue());
		assertEquals(NdLoginStatus.GuestLogin, NdCommplatform.getInstance().ndGetLoginStatus());
	}
}
