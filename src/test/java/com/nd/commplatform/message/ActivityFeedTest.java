package com.nd.commplatform.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.friend.SocialTest;

import org.junit.Test;

public class ActivityFeedTest extends SocialTest {

	/**
	 * The friends' feed (page 120) opens each entry on its page (124 several players, 123
	 * one, 122 text); a friend's own feed is page 121.
	 */
	@Test
	public void feedEntriesOpenTheirPages() {
		String alice = server.addAccount("alice", "secret1");
		String bob = server.addAccount("bob", "secret2");
		String carol = server.addAccount("carol", "secret3");
		server.makeFriends(alice, bob);
		server.addActivity(bob, ExampleGame.APP_ID, 2, "bob reached level 3");
		// In "[1|uin]name[/]" only the name is shown, so the rows are found by their plain text.
		server.addActivity(bob, ExampleGame.APP_ID, 1, "[1|" + bob + "]bob[/] is playing");
		server.addActivity(bob, ExampleGame.APP_ID, 1, "[1|" + bob + "]bob[/] and [1|" + carol + "]carol[/] are friends");
		server.addActivity(carol, ExampleGame.APP_ID, 2, "carol reached level 9");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		NdCommplatform.getInstance().ndEnterPlatform(0, game);
		Activity window = openedWindow(game);
		waitForView(window, R.id.loggedInDynamic).performClick();

		// An entry naming two players opens the list of those players, carol among them.
		tapRow(waitForText(window, "bob and carol are friends"));
		waitForView(window, R.id.activityList);
		waitForText(window, "carol");
		window.findViewById(R.id.left_button).performClick();
		// An entry naming one player opens its description page.
		tapRow(waitForText(window, "bob is playing"));
		waitForView(window, R.id.activityDescriptionPlus);
		window.findViewById(R.id.left_button).performClick();
		// A text-only entry opens the extended description, which repeats the text.
		tapRow(waitForText(window, "bob reached level 3"));
		waitForView(window, R.id.activityDescriptionExt);
		assertNotNull(waitForText(window, "bob reached level 3"));
		window.findViewById(R.id.left_button).performClick();
		waitForText(window, "bob is playing");
		// Carol is not alice's friend, so her entry must stay out of alice's feed.
		assertNull(findText(window.getWindow().getDecorView(), "carol reached level 9"));

		// The user space opens in the same window, so no new window is built.
		NdCommplatform.getInstance().ndEnterUserSpace(game, bob);
		waitForView(window, R.id.dynamic_button).performClick();
		waitForText(window, "bob reached level 3");
		waitForText(window, "bob is playing");
	}

	@Test
	public void aFeedEntryNamingAPlayerWithoutAnAccountStopsAskingForHim() {
		String alice = server.addAccount("alice", "secret1");
		String bob = server.addAccount("bob", "secret2");
		server.makeFriends(alice, bob);
		// 999999 has no account on the server.
		server.addActivity(bob, ExampleGame.APP_ID, 1, "[1|" + bob + "]bob[/] and [1|999999]ghost[/] are friends");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		NdCommplatform.getInstance().ndEnterPlatform(0, game);
		Activity window = openedWindow(game);
		waitForView(window, R.id.loggedInDynamic).performClick();

		tapRow(waitForText(window, "bob and ghost are friends"));
		waitForView(window, R.id.activityList);
		waitForText(window, "bob");
		// Lets the first batches go out before the requests are counted.
		idle(3000);
		int asked = server.requestsOf(20); // the players' infos, in batches a second apart
		idle(3000);
		// The count must not grow: the player without an account is no longer asked for.
		assertEquals(asked, server.requestsOf(20));
	}
}
