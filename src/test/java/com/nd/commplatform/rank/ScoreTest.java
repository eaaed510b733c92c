package com.nd.commplatform.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.request.ServiceConfig;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Submitting scores. */
public class ScoreTest extends RankTestBase {

	@Test
	public void submitsScoresOfTwoPlayersAndRefusesAnUnknownBoard() {
		final String alice = server.addAccount("alice", "secret1");
		String bob = server.addAccount("bob", "secret2");
		server.addLeaderboard(ExampleGame.APP_ID, "distance", "Distance");
		ExampleGame game = startGame();

		assertEquals(0, submitAs(game, "alice", "secret1", "distance", 120, "120 m")); // SCORE_SUBMIT_SUCCESS
		assertEquals(0, submitAs(game, "bob", "secret2", "distance", 300, "300 m"));
		// 90 is below alice's 120, so her best score stays 120.
		assertEquals(0, submitAs(game, "alice", "secret1", "distance", 90, "90 m"));
		assertEquals(Long.valueOf(120), server.bestScore("distance", alice));
		assertEquals(Long.valueOf(300), server.bestScore("distance", bob));

		// No board "height" exists in this test, so the submit is refused with 2.
		assertEquals(2, submitAs(game, "alice", "secret1", "height", 5, "5 m")); // LEADERBOARD_NOT_EXIST
	}

	@Test
	public void keepsTheScoreWhenOfflineAndUploadsItWhenTheRankingOpens() throws Exception {
		final String alice = server.addAccount("alice", "secret1");
		server.addLeaderboard(ExampleGame.APP_ID, "distance", "Distance");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");

		submitOffline(game);
		// The score is kept on the device only; the server has nothing yet.
		assertNull(server.bestScore("distance", alice));

		assertEquals(0, NdCommplatform.getInstance().ndOpenLeaderBoard(game, null, 0));
		// Opening the ranking uploads the kept score; the upload is asynchronous, hence the wait.
		openedScreen(game);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Long.valueOf(250).equals(server.bestScore("distance", alice));
			}
		});
	}

	@Test
	public void aScoreKeptOfflineIsNotUploadedAsTheNextPlayers() throws Exception {
		String alice = server.addAccount("alice", "secret1");
		String bob = server.addAccount("bob", "secret2");
		server.addLeaderboard(ExampleGame.APP_ID, "distance", "Distance");
		server.addLeaderboard(ExampleGame.APP_ID, "height", "Height");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		submitOffline(game);
		logOut(game);

		assertEquals(0, submitAs(game, "bob", "secret2", "height", 5, "5 m"));
		// Bob's login and submit must not upload alice's kept score under his account.
		assertNull(server.bestScore("distance", bob));
		assertEquals(0, submitAs(game, "alice", "secret1", "height", 7, "7 m"));
		// Alice's next submit uploads her kept 250 as well.
		assertEquals(Long.valueOf(250), server.bestScore("distance", alice));
	}

	/** Submits 250 to "distance" while the server cannot be reached: the score is kept on the device. */
	private void submitOffline(ExampleGame game) throws Exception {
		// Port 0 picks a free port; closed right away, nothing listens there, so the submit cannot
		// reach a server.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		ServiceConfig.setServerAddress("http://127.0.0.1:" + closed.getLocalPort() + "/");
		Result<Object> offline = new Result<Object>();
		NdCommplatform.getInstance().ndSubmitScore("distance", 250, "250 m", game, offline);
		assertEquals(1, offline.await().code.intValue()); // SCORE_SAVE_LOCAL
		// Back to the test server, so later calls reach it again.
		ServiceConfig.setServerAddress(server.getAddress());
	}
}
