package com.nd.commplatform.friend;

import static org.junit.Assert.assertEquals;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdFriendUserInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.example.ExampleGame;

import org.junit.Test;

public class FriendListTest extends SocialTest {

	/** All friends a page at a time, and the friends who play this game. */
	@Test
	public void friendListsComePaged() {
		String alice = server.addAccount("alice", "secret1");
		String bob = server.addAccount("bob", "secret2");
		String carol = server.addAccount("carol", "secret3");
		server.makeFriends(alice, bob);
		server.makeFriends(alice, carol);
		ExampleGame game = startGame();
		// Bob logs in to this game once and carol never does, so only bob counts among the friends
		// who play it.
		logIn(game, "bob", "secret2");
		logOut(game);
		logIn(game, "alice", "secret1");

		Result<NdPageList<NdFriendUserInfo>> first = new Result<NdPageList<NdFriendUserInfo>>();
		// Page indexes start at 1; with one friend per page, alice's two friends fill pages 1 and
		// 2.
		NdCommplatform.getInstance().ndGetMyFriendList(page(1, 1), game, first);
		assertEquals(0, first.await().code.intValue());
		// The total counts all friends, not only those on this page.
		assertEquals(2, first.data.getTotalCount());
		assertEquals(1, first.data.getList().size());
		assertEquals(bob, first.data.getList().get(0).getBaseUserInfo().getUin());
		assertEquals("bob", first.data.getList().get(0).getBaseUserInfo().getNickName());

		Result<NdPageList<NdFriendUserInfo>> second = new Result<NdPageList<NdFriendUserInfo>>();
		NdCommplatform.getInstance().ndGetMyFriendList(page(2, 1), game, second);
		assertEquals(0, second.await().code.intValue());
		assertEquals(carol, second.data.getList().get(0).getBaseUserInfo().getUin());

		Result<NdPageList<NdFriendUserInfo>> inGame = new Result<NdPageList<NdFriendUserInfo>>();
		NdCommplatform.getInstance().ndGetAppMyFriendList(page(1, 10), game, inGame);
		assertEquals(0, inGame.await().code.intValue());
		// Only bob counts, because carol has never logged in to this game.
		assertEquals(1, inGame.data.getTotalCount());
		assertEquals(bob, inGame.data.getList().get(0).getBaseUserInfo().getUin());
	}
}
