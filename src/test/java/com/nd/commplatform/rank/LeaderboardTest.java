package com.nd.commplatform.rank;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdRankInfo;
import com.nd.commplatform.entry.NdRankPageList;
import com.nd.commplatform.entry.NdUserRankInfo;
import com.nd.commplatform.example.ExampleGame;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The leaderboards, as data and on the screens 108 and 109. */
public class LeaderboardTest extends RankTestBase {

	@Test
	public void showsTheBoardsAndTheRanksTheServerComputed() {
		server.addAccount("alice", "secret1");
		String bob = server.addAccount("bob", "secret2");
		server.addLeaderboard(ExampleGame.APP_ID, "distance", "Distance");
		server.addLeaderboard(ExampleGame.APP_ID, "coins", "Coins");
		ExampleGame game = startGame();
		// submitAs logs in and out around each score, so each score belongs to its own player.
		submitAs(game, "alice", "secret1", "distance", 120, "120 m");
		submitAs(game, "bob", "secret2", "distance", 300, "300 m");
		// Alice reads the ranks as the logged-in player, ranked 2 of 2.
		logIn(game, "alice", "secret1");

		Result<NdPageList<NdRankInfo>> boards = new Result<NdPageList<NdRankInfo>>();
		assertEquals(0, NdCommplatform.getInstance().ndGetLeaderBoard(game, boards));
		assertEquals(0, boards.await().code.intValue());
		// The boards come back in the order they were added.
		assertEquals("Distance", boards.data.getList().get(0).getLeaderBoardName());
		assertEquals("Coins", boards.data.getList().get(1).getLeaderBoardName());

		NdPagination page = new NdPagination();
		page.setPageIndex(1);
		page.setPageSize(10);
		Result<NdRankPageList<NdUserRankInfo>> ranks = new Result<NdRankPageList<NdUserRankInfo>>();
		assertEquals(0, NdCommplatform.getInstance().ndGetUserLeaderBoardInfoList(game, null, "distance", 0, 0, page, ranks));
		assertEquals(0, ranks.await().code.intValue());
		assertEquals(2, ranks.data.getTotalCount());
		NdUserRankInfo first = ranks.data.getList().get(0);
		// The server computes the ranks: bob's 300 beats alice's 120 and is rank 1.
		assertEquals(Arrays.asList(bob, "1", "300", "300 m"),
				Arrays.asList(first.getUin(), first.getUserRank(), first.getScore(), first.getDisplayText()));
		assertEquals("2", ranks.data.getList().get(1).getUserRank());
		assertEquals("2", ranks.data.getT().getUserRank());

		// Without a board id the screen first lists the boards; tapping a row opens that board's
		// ranking.
		assertEquals(0, NdCommplatform.getInstance().ndOpenLeaderBoard(game, null, 0));
		Activity screen = openedScreen(game);
		ListView list = awaitRows(screen, R.id.listView, R.id.categoryTitle, 2);
		assertEquals(Arrays.asList("Distance", "Coins"), rows(list, R.id.categoryTitle));
		tapRow(list, 0);
		list = awaitRows(screen, R.id.leaderboardList, R.id.itemPrimaryText, 2);
		// The logged-in player's own row reads "Me" instead of her name.
		assertEquals(Arrays.asList("bob", "Me"), rows(list, R.id.itemPrimaryText));
		assertEquals(Arrays.asList("300 m", "120 m"), rows(list, R.id.itemSecondaryText));
		assertEquals("You: number 2 of 2 players", ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
	}

	@Test
	public void needsALoginAndOpensOneBoardWithItsTabs() {
		server.addAccount("alice", "secret1");
		server.addAccount("bob", "secret2");
		server.addLeaderboard(ExampleGame.APP_ID, "distance", "Distance");
		ExampleGame game = startGame();
		logOut(game);
		NdCommplatform platform = NdCommplatform.getInstance();
		// While logged out each call returns -11 directly, without waiting for a callback.
		assertEquals(-11, platform.ndGetLeaderBoard(game, new Result<NdPageList<NdRankInfo>>()));
		assertEquals(-11, platform.ndGetUserLeaderBoardInfoList(game, null, "distance", 0, 0, new NdPagination(),
				new Result<NdRankPageList<NdUserRankInfo>>()));
		assertEquals(-11, platform.ndOpenLeaderBoard(game, "distance", 0));
		submitAs(game, "bob", "secret2", "distance", 300, "");
		logIn(game, "alice", "secret1");
		Result<Object> submit = new Result<Object>();
		// Awaited so that alice's score is on the server before the board opens.
		platform.ndSubmitScore("distance", 120, "", game, submit);
		submit.await();

		// With a board id the screen opens that board's ranking directly, without the board list.
		assertEquals(0, platform.ndOpenLeaderBoard(game, "distance", 0));
		final Activity screen = openedScreen(game);
		ListView list = awaitRows(screen, R.id.leaderboardList, R.id.itemPrimaryText, 2);
		assertEquals(Arrays.asList("Score: 300", "Score: 120"), rows(list, R.id.itemSecondaryText));
		screen.findViewById(R.id.primaryOptionTwo).performClick(); // Friends: the player and the player's friends
		// No friendship between alice and bob was set up, so the Friends tab lists only the
		// player.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows((ListView) screen.findViewById(R.id.leaderboardList), R.id.itemPrimaryText).equals(Arrays.asList("Me"));
			}
		});
	}
}
