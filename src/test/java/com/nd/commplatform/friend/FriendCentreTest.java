package com.nd.commplatform.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.request.FriendCache;
import com.nd.commplatform.request.FriendListObserver;
import com.nd.commplatform.request.FriendSection;
import com.nd.commplatform.request.ServiceClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test builds its own accounts on the test server, starts the example game and logs in before
 * opening any platform screen.
 */
public class FriendCentreTest extends SocialTest {

	/** The friend centre lists the friends; a remark is set on one, another is removed. */
	@Test
	public void friendCentreSetsRemarksAndRemovesFriends() {
		final String alice = server.addAccount("alice", "secret1");
		final String bob = server.addAccount("bob", "secret2");
		final String carol = server.addAccount("carol", "secret3");
		server.makeFriends(alice, bob);
		server.makeFriends(alice, carol);
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		waitFor(new Callable<Boolean>() { // the friend list the login loads
			public Boolean call() {
				return ServiceClient.getInstance().isFriend(bob);
			}
		});

		// 0 is the code these tests expect from every call that succeeds.
		assertEquals(0, NdCommplatform.getInstance().ndEnterFriendCenter(0, game));
		Activity centre = openedWindow(game);
		waitForText(centre, "bob");
		// Bob's row must come with a shown view reading exactly "B".
		assertNotNull(findText(centre.getWindow().getDecorView(), "B"));

		tapRow(waitForText(centre, "carol"));
		waitForTitle(centre, "carol");
		centre.findViewById(R.id.delete_button).performClick();
		// Gives the confirmation dialog time to show; otherwise getLatestDialog may not yet be the
		// delete confirmation.
		idle(300);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Wait on the client's friend list first; the server checks below then see the removal on
		// both sides of the friendship.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ServiceClient.getInstance().isFriend(carol);
			}
		});
		assertFalse(server.getFriends(alice).containsKey(carol));
		assertFalse(server.getFriends(carol).containsKey(alice));

		tapRow(waitForText(centre, "bob"));
		waitForTitle(centre, "bob");
		// The remark row opens the remark input, and right_button saves what was typed.
		centre.findViewById(R.id.remark_row).performClick();
		((EditText) waitForView(centre, R.id.remark_input)).setText("Bobby");
		centre.findViewById(R.id.right_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Bobby".equals(ServiceClient.getInstance().findFriend(bob).getRemark());
			}
		});
		// The server keeps the remark in alice's friend map, under bob's uin.
		assertEquals("Bobby", server.getFriends(alice).get(bob));

		// No new window is built: the open centre itself must now show the remark in place of
		// bob's nick and no longer list carol.
		NdCommplatform.getInstance().ndEnterFriendCenter(0, game);
		waitForText(centre, "Bobby");
		assertNull(findText(centre.getWindow().getDecorView(), "carol"));
	}

	/** The friend list stays loaded while the player is logged in and is dropped after logout. */
	@Test
	public void friendListLivesAsLongAsTheLogin() {
		String alice = server.addAccount("alice", "secret1");
		final String bob = server.addAccount("bob", "secret2");
		server.makeFriends(alice, bob);
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ServiceClient.getInstance().isFriend(bob);
			}
		});
		// 130 seconds of looper time pass while logged in, and the list must still be loaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
		idle(500);
		assertTrue(ServiceClient.getInstance().isFriend(bob));

		logOut(game);
		// After logout, 70 seconds of looper time are enough for the list to be dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ServiceClient.getInstance().isFriend(bob);
			}
		});
	}

	/**
	 * An observer that registers while a friend list is being announced, before the cache has
	 * stored it, still gets that list (here the one with the friend just added).
	 */
	@Test
	public void observerRegisteredWhileTheListIsAnnouncedGetsIt() {
		server.addAccount("alice", "secret1");
		String bob = server.addAccount("bob", "secret2");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		waitFor(new Callable<Boolean>() { // the (empty) friend list the login loads
			public Boolean call() {
				return FriendCache.getInstance().isLoaded();
			}
		});
		final List<List<FriendSection>> heard = new ArrayList<List<FriendSection>>();
		final FriendListObserver late = new FriendListObserver() {
			public void onFriendsChanged(List<FriendSection> friends) {
				heard.add(friends);
			}
		};
		// This observer registers the late one from inside an announcement. It does so only for a
		// non-empty list, so the empty list the login loaded does not trigger it.
		ServiceClient.getInstance().registerFriendListObserver(new FriendListObserver() {
			@Override
			public void update(Observable manager, Object friends) { // on the announcing thread
				if (!((List<?>) friends).isEmpty()) {
					ServiceClient.getInstance().registerFriendListObserver(late);
				}
			}

			public void onFriendsChanged(List<FriendSection> friends) {
			}
		});

		Result<Object> add = new Result<Object>();
		ServiceClient.getInstance().requestAddFriend(bob, "hi", game, add);
		assertEquals(0, add.await().code.intValue());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !heard.isEmpty();
			}
		});
		// Lets any further announcements arrive; the last list heard must be the one holding bob
		// alone.
		idle(300);
		assertEquals(1, heard.get(heard.size() - 1).size());
		assertEquals(bob, heard.get(heard.size() - 1).get(0).getUin());
	}
}
