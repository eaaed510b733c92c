package com.nd.commplatform.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.PlatformTest;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.request.ActivityRouter;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Helpers of the profile tests: a logged-in player, the platform's screens, callback results. */
public abstract class ProfileTestBase extends PlatformTest {

	protected ExampleGame game;
	protected String uin;

	/** A new account, the game started and the player logged in through the login screen. */
	protected void loggedInAs(String name, String password) {
		uin = server.addAccount(name, password);
		game = startGame();
		loginAs(game, name, password);
	}

	/** The control centre built from the Intent the library started last. */
	protected static Activity openedCentre(Activity from) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (!SNSControlCenterActivity.class.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(SNSControlCenterActivity.class, intent).setup().get();
	}

	/** The page id of the screen the control centre shows (-1 when none). */
	protected static int shownPage(Activity centre) {
		NdFrameInnerContent page = find(centre.getWindow().getDecorView());
		return page == null ? -1 : ActivityRouter.getViewIdOf(page);
	}

	private static NdFrameInnerContent find(View v) {
		if (v instanceof NdFrameInnerContent && v.isShown()) {
			return (NdFrameInnerContent) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				NdFrameInnerContent found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits until the page shows. */
	protected static void waitForPage(final Activity centre, final int page) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shownPage(centre) == page;
			}
		});
	}

	/** A listener that keeps what it heard. */
	protected static class Result<T> extends NdCallbackListener<T> {
		public Integer code;
		public T value;

		@Override
		public void callback(int code, T value) {
			this.code = code;
			this.value = value;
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
}
