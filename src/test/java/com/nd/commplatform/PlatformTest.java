package com.nd.commplatform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.nd.commplatform.activity.SNSLoginActivity;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.stub.PlatformStandIn;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: a fresh stand-in server on 127.0.0.1 for each test, the example game started
 * against it, and waiting for the library's asynchronous work on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTest {

	protected PlatformStandIn server;

	@Before
	public void startServer() throws Exception {
		server = new PlatformStandIn(0).start();
		server.registerApp(ExampleGame.APP_ID, ExampleGame.APP_KEY, "Example Game");
		ExampleGame.serverAddress = server.getAddress();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the example game and waits until start-up is over. */
	protected ExampleGame startGame() {
		final ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.initResult != null;
			}
		});
		return game;
	}

	/**
	 * Logs the player in as a player does: ndLogin opens the login screen, the name and password
	 * are typed in and the login button pressed. Returns the login screen once the player is in;
	 * the code the game's listener heard is in {@link #loginResult}.
	 */
	protected Activity loginAs(Activity game, String userName, String password) {
		loginResult = null;
		NdCommplatform.getInstance().ndLogin(game, new NdMiscCallbackListener.OnLoginProcessListener() {
			public void finishLoginProcess(int code) {
				loginResult = code;
			}
		});
		Intent intent = shadowOf(game).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(SNSLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText(userName);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return NdCommplatform.getInstance().isLogined();
			}
		});
		return login;
	}

	protected Integer loginResult;

	/** Logs the player in through the login screen and waits until that screen is closing. */
	protected void logIn(Activity game, String userName, String password) {
		final Activity login = loginAs(game, userName, password);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
	}

	/** A listener that keeps the code and data the library called back with. */
	public static class Result<T> extends NdCallbackListener<T> {
		public Integer code;
		public T data;

		@Override
		public void callback(int code, T data) {
			this.code = code;
			this.data = data;
		}

		/** Waits for the call back and returns this. */
		public Result<T> await() {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return code != null;
				}
			});
			return this;
		}
	}

	/** Runs the main looper until the condition holds; fails after 60 seconds. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 60000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				Thread.sleep(10);
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
