package com.nd.commplatform.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.PlatformTest;
import com.nd.commplatform.example.ExampleGame;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LoginTest extends PlatformTest {

	@Test
	public void logsInFromTheLoginScreen() {
		server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		final Activity login = loginAs(game, "alice", "secret1");
		assertEquals(server.uinOf("alice"), NdCommplatform.getInstance().getLoginUin());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
	}
}
