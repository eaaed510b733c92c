package com.nd.commplatform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.PlatformTest;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSLoginActivity;
import com.nd.commplatform.example.ExampleGame;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends PlatformTest {

	@Test
	public void logsInFromTheLoginScreen() {
		server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		final int[] result = {Integer.MIN_VALUE};
		NdCommplatform.getInstance().ndLogin(game, new NdMiscCallbackListener.OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int code) {
				result[0] = code;
			}
		});
		Intent intent = shadowOf(game).getNextStartedActivity();
		final Activity login = Robolectric.buildActivity(SNSLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText("alice");
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.login).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return NdCommplatform.getInstance().isLogined();
			}
		});
		assertEquals(server.uinOf("alice"), NdCommplatform.getInstance().getLoginUin());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertTrue(login.isFinishing());
	}
}
