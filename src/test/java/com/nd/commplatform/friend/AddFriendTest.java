package com.nd.commplatform.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NdAddFriendPermission;
import com.nd.commplatform.entry.NdFriendUserInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPermission;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.request.ServiceClient;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AddFriendTest extends SocialTest {

	/**
	 * A player asks another to be friends from the player's space (page 201); the other,
	 * who lets only approved players add him, accepts from the system message.
	 */
	@Test
	public void friendRequestIsAcceptedFromTheSystemMessage() {
		final String alice = server.addAccount("alice", "secret1");
		final String bob = server.addAccount("bob", "secret2");
		ExampleGame game = startGame();
		logIn(game, "bob", "secret2");
		NdAddFriendPermission approval = new NdAddFriendPermission();
		// With this setting, a request from another player waits for bob's approval.
		approval.setCanAddFriend(1);
		NdPermission permission = new NdPermission();
		permission.setAddFriendPermission(approval);
		Result<Object> set = new Result<Object>();
		ServiceClient.getInstance().updatePermission(permission, game, set);
		assertEquals(0, set.await().code.intValue());
		// Logged out so alice can log in on the same game.
		logOut(game);

		logIn(game, "alice", "secret1");
		assertEquals(0, NdCommplatform.getInstance().ndEnterUserSpace(game, bob));
		Activity space = openedWindow(game);
		waitForTitle(space, "bob");
		// On another player's space the right button opens the Add friend page; there it sends the
		// request.
		space.findViewById(R.id.right_button).performClick();
		waitForTitle(space, "Add friend");
		space.findViewById(R.id.right_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Friend request sent. Waiting for confirmation.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Still no friends: the request waits for bob.
		assertTrue(server.getFriends(alice).isEmpty());
		logOut(game);

		logIn(game, "bob", "secret2");
		assertEquals(0, NdCommplatform.getInstance().ndEnterSysMessage(game));
		Activity messages = openedWindow(game);
		assertNotNull(waitForText(messages, "alice asks to be your friend: Hi, I am alice. Let' Accept"));
		// The Accept button is looked up only after the row is tapped.
		tapRow(waitForText(messages, "alice"));
		waitForText(messages, "Accept").performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait is on the client's own friend state; the server's list is checked after
				// it.
				return ServiceClient.getInstance().isFriend(alice);
			}
		});
		assertTrue(server.getFriends(alice).containsKey(bob));

		Result<NdPageList<NdFriendUserInfo>> friends = new Result<NdPageList<NdFriendUserInfo>>();
		NdCommplatform.getInstance().ndGetMyFriendList(page(1, 10), game, friends);
		assertEquals(0, friends.await().code.intValue());
		// Bob's only friend, so alice is the first row.
		assertEquals(alice, friends.data.getList().get(0).getBaseUserInfo().getUin());
	}

	/** A player who lets anyone add him becomes a friend at once, and his profile opens. */
	@Test
	public void playerOpenToAllIsAddedAtOnce() {
		server.addAccount("alice", "secret1");
		final String bob = server.addAccount("bob", "secret2");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		NdCommplatform.getInstance().ndEnterUserSpace(game, bob);
		Activity space = openedWindow(game);
		waitForTitle(space, "bob");
		space.findViewById(R.id.right_button).performClick();
		waitForTitle(space, "Add friend");
		space.findViewById(R.id.right_button).performClick();
		// The delete button appears, and the title goes back to bob, once the request is accepted
		// without approval.
		waitForView(space, R.id.delete_button);
		waitForTitle(space, "bob");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ServiceClient.getInstance().isFriend(bob);
			}
		});
		assertEquals("Friend added.", ShadowToast.getTextOfLatestToast());
	}
}
