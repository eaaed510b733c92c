package com.nd.commplatform.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdStrangerUserInfo;
import com.nd.commplatform.example.ExampleGame;

import org.junit.Test;

public class AppPlayersTest extends SocialTest {

	/** The players of this game who are not the player's friends, as data and on page 105. */
	@Test
	public void playersOfTheGameAreListed() {
		String alice = server.addAccount("alice", "secret1");
		String bob = server.addAccount("bob", "secret2");
		String carol = server.addAccount("carol", "secret3");
		String erin = server.addAccount("erin", "secret5");
		server.addAccount("dave", "secret4");
		server.makeFriends(alice, carol);
		ExampleGame game = startGame();
		// Each logs in once so the server counts them as players of this game; dave never does.
		for (String[] player : new String[][] { { "bob", "secret2" }, { "carol", "secret3" }, { "erin", "secret5" } }) {
			logIn(game, player[0], player[1]);
			logOut(game);
		}
		logIn(game, "alice", "secret1");

		Result<NdPageList<NdStrangerUserInfo>> first = new Result<NdPageList<NdStrangerUserInfo>>();
		// Page size 1, so page 1 holds bob and page 2 holds erin.
		NdCommplatform.getInstance().ndGetAppUserList(page(1, 1), game, first);
		assertEquals(0, first.await().code.intValue());
		// Two strangers: bob and erin; carol is alice's friend, dave never played, and alice is
		// not counted.
		assertEquals(2, first.data.getTotalCount());
		assertEquals(bob, first.data.getList().get(0).getBaseUserInfo().getUin());
		Result<NdPageList<NdStrangerUserInfo>> second = new Result<NdPageList<NdStrangerUserInfo>>();
		NdCommplatform.getInstance().ndGetAppUserList(page(2, 1), game, second);
		assertEquals(0, second.await().code.intValue());
		assertEquals(erin, second.data.getList().get(0).getBaseUserInfo().getUin());

		assertEquals(0, NdCommplatform.getInstance().ndEnterAppUserCenter(game, 0));
		Activity window = openedWindow(game);
		waitForText(window, "erin");
		// A friend is left out of the players page.
		assertNull(findText(window.getWindow().getDecorView(), "carol"));
		tapRow(waitForText(window, "bob"));
		waitForTitle(window, "bob");
		// Bob is not a friend, so the button offers to add him.
		assertEquals("Add friend", ((TextView) window.findViewById(R.id.right_button)).getText().toString());
	}
}
