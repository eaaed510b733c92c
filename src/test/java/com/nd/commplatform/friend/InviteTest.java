package com.nd.commplatform.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.example.ExampleGame;

import java.util.concurrent.Callable;

import org.junit.Test;

public class InviteTest extends SocialTest {

	/** The game invites; the player picks friends who do not play it yet and sends. */
	@Test
	public void friendsAreInvitedToTheGame() {
		String alice = server.addAccount("alice", "secret1");
		final String bob = server.addAccount("bob", "secret2");
		String carol = server.addAccount("carol", "secret3");
		server.makeFriends(alice, bob);
		server.makeFriends(alice, carol);
		ExampleGame game = startGame();
		// Carol logs in to the game once, so she already plays it; only bob may be invited.
		logIn(game, "carol", "secret3");
		logOut(game);
		logIn(game, "alice", "secret1");

		assertEquals(0, NdCommplatform.getInstance().ndInviteFriend("Come and play", game));
		Activity window = openedWindow(game);
		tapRow(waitForText(window, "bob"));
		assertEquals(null, findText(window.getWindow().getDecorView(), "carol"));
		// The first right_button goes to the compose page, filled with the game's text; the second
		// sends it.
		window.findViewById(R.id.right_button).performClick();
		assertEquals("Come and play", ((EditText) waitForView(window, R.id.inviteContent)).getText().toString());
		window.findViewById(R.id.right_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getSystemMessages(bob).contains("Come and play");
			}
		});
		// After the send, the window must show "Cannot invite".
		assertNotNull(waitForText(window, "Cannot invite"));
	}

	/** The third-party path: from the app centre's invite link to a friend on a bound platform. */
	@Test
	public void friendOnAThirdPartyPlatformIsInvited() {
		String alice = server.addAccount("alice", "secret1");
		server.addThirdPlatform("1", "Chirp", 1);
		server.addThirdPartyAccount(1, "alice_c", "pw");
		server.addThirdPartyAccount(1, "dave_c", "pw");
		// Only alice_c is bound to alice; dave_c must still be listed among the Chirp friends.
		server.bindThirdPartyAccount(alice, 1, "alice_c");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		NdCommplatform.getInstance().ndEnterAppCenter(0, game);
		Activity window = openedWindow(game);
		WebView page = null;
		// Takes the last shown WebView in the window.
		for (View v : shownViews(window.getWindow().getDecorView())) {
			if (v instanceof WebView) {
				page = (WebView) v;
			}
		}
		// The link is handed straight to the page's WebViewClient, as a tap on it would be.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1/SAMPLECORPGoInviteFriend");

		tapRow(waitForText(window, "Chirp"));
		waitForTitle(window, "Chirp friends");
		waitForText(window, "dave_c");
		// findViewById returns the first such view in the window.
		window.findViewById(R.id.itemDetailText).performClick();
		waitForTitle(window, "Invite from Chirp");
		((EditText) window.findViewById(R.id.inviteContent)).setText("Join me");
		window.findViewById(R.id.right_button).performClick();
		// Sending returns to the friends list, which must then mark the invite as "Invited".
		waitForTitle(window, "Chirp friends");
		assertNotNull(waitForText(window, "Invited"));
	}
}
