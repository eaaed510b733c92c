package com.nd.commplatform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdMyUserInfoDetail;
import com.nd.commplatform.example.ExampleGame;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class IdentityTest extends AccountTest {

	@Test
	public void givesTheGameServerThePlayersIdentityAndHearsAnEndedSession() throws Exception {
		String uin = server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		NdCommplatform nd = NdCommplatform.getInstance();
		loginAndFinish(game, "alice", "secret1");

		assertEquals(uin, nd.getLoginUin());
		assertEquals(server.sessionOf(uin), nd.getSessionId());
		assertEquals("alice", nd.getLoginNickName());
		assertEquals(game.getApplicationInfo().loadLabel(game.getPackageManager()).toString(), nd.getAppName());
		// The token is UTF-8 JSON carrying AppId, SessionId, and the uin under "Data".
		JSONObject token = new JSONObject(new String(nd.getToken(), StandardCharsets.UTF_8));
		assertEquals(String.valueOf(ExampleGame.APP_ID), token.getString("AppId"));
		assertEquals(server.sessionOf(uin), token.getString("SessionId"));
		assertEquals(uin, token.getString("Data"));

		// the server ends the session: the game's listener hears it at the next request
		final int[] invalid = { 0 };
		nd.setOnSessionInvalidListener(() -> invalid[0]++);
		// Ending the session on the server side alone is not noticed until the client makes its
		// next request.
		server.endSessions(uin);
		final Integer[] code = { null };
		nd.ndGetMyInfoDetail(game, new NdCallbackListener<NdMyUserInfoDetail>() {
			@Override
			public void callback(int c, NdMyUserInfoDetail detail) {
				code[0] = c;
			}
		});
		waitFor(() -> code[0] != null);
		// The listener fires exactly once, the request fails with -4, and the platform drops its
		// logged-in state.
		assertEquals(1, invalid[0]);
		assertEquals(-4, code[0].intValue());
		assertFalse(nd.isLogined());
	}
}
