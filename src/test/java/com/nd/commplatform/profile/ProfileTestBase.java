package com.nd.commplatform.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.nd.commplatform.PlatformTest;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;

import org.robolectric.Robolectric;

/** Helpers of the profile tests: a logged-in player, the platform's screens, callback results. */
public abstract class ProfileTestBase extends PlatformTest {

	protected ExampleGame game;
	protected String uin;

	/**
	 * The account (made when new) with the profile fields given (key/value pairs, see PlatformStandIn.setProfile), the
	 * game started, the player logged in through the login screen and back in the game.
	 */
	protected void loggedInAs(String name, String password, String... profile) {
		// Reuses an account already made, so a name keeps one uin across calls. The password is
		// only used when the account is new.
		uin = server.uinOf(name) != null ? server.uinOf(name) : server.addAccount(name, password);
		// An empty profile array is allowed, as most callers pass none.
		server.setProfile(uin, profile);
		game = startGame();
		logIn(game, name, password);
	}

	private final List<Activity> centres = new ArrayList<Activity>();

	/** The control centre built from the Intent the library started last. */
	protected Activity openedCentre(Activity from) {
		Intent intent;
		// Skips Intents for other activities started earlier. If no control-centre Intent is left,
		// the loop ends on a null Intent.
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (!SNSControlCenterActivity.class.getName().equals(intent.getComponent().getClassName()));
		// setup() drives the activity to resumed, so its pages are laid out and can be found as
		// shown.
		Activity centre = Robolectric.buildActivity(SNSControlCenterActivity.class, intent).setup().get();
		// Kept so closeCentres finishes every centre a test opened.
		centres.add(centre);
		return centre;
	}

	/** The next test of the class starts with no platform screen open. */
	@After
	public void closeCentres() {
		for (Activity centre : centres) {
			centre.finish();
		}
	}

	/** The screen (page) the control centre shows, or null. */
	protected static NdFrameInnerContent shownPage(Activity centre) {
		return find(centre.getWindow().getDecorView());
	}

	private static NdFrameInnerContent find(View v) {
		// Hidden pages are skipped, so the page found is the one on screen, first in depth-first
		// order.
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

	/** Waits until the screen of that class shows (the class ContentFactory builds for the page id). */
	protected static <T extends NdFrameInnerContent> T waitForPage(final Activity centre, final Class<T> page) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.isInstance(shownPage(centre));
			}
		});
		// Looks the page up again after the wait, since the callable cannot return it.
		return page.cast(shownPage(centre));
	}
}
