package com.nd.commplatform.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.activity.SNSLoginActivity;
import com.nd.commplatform.appcenter.AppCenterScreens;
import com.nd.commplatform.entry.NdSetEnum;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.request.AccountSettingsContent;
import com.nd.commplatform.request.FriendListContent;
import com.nd.commplatform.request.GameMainView;
import com.nd.commplatform.request.MessageMainView;
import com.nd.commplatform.request.UserCenterContent;
import com.nd.commplatform.widget.NdLoginDirectorView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The control centre, its five groups, the guest content, and closing it. */
public class ControlCentreTest extends AppCenterScreens {

	/**
	 * Counts the game's OnPlatformBackground calls.
	 */
	private int backgrounded;

	@Test
	public void controlCentreShowsItsGroupsAndTellsTheGameWhenItCloses() {
		server.addAccount("alice", "secret1");
		server.setModuleSwitch(ExampleGame.APP_ID, 1, false);
		ExampleGame game = startGame();
		deviceHasAnId(game);
		NdCommplatform.getInstance().setOnPlatformBackground(new NdMiscCallbackListener.OnPlatformBackground() {
			public void onPlatformBackground() {
				backgrounded++;
			}
		});

		// Without a login, the user setting and the MORE setting are refused with -11.
		assertEquals(-11, NdCommplatform.getInstance().ndEnterUserSetting(0, game));
		assertEquals(-11, NdCommplatform.getInstance().ndEnterSetting(NdSetEnum.MORE, game));
		// The app centre opens to a guest.
		NdCommplatform.getInstance().ndEnterAppCenter(0, game);
		Activity centre = open(game);
		waitForPage(centre, GameMainView.class);
		tab(centre, R.id.tabFirst);
		// The first tab shows the login director while no player is logged in.
		waitForPage(centre, NdLoginDirectorView.class);
		centre.findViewById(R.id.loginButton).performClick();
		// Tapping login starts SNSLoginActivity; the test only checks its intent.
		Intent login = shadowOf(centre).getNextStartedActivity();
		assertEquals(SNSLoginActivity.class.getName(), login.getComponent().getClassName());
		pressBack(centre);
		assertTrue(centre.isFinishing());
		// Closing the centre tells the game once.
		assertEquals(1, backgrounded);

		waitForLogin(loginAs(game, "alice", "secret1"));
		assertEquals(0, NdCommplatform.getInstance().ndEnterPlatform(0, game));
		final Activity home = open(game);
		waitForPage(home, UserCenterContent.class);
		// Waits until the leaderboard button turns disabled; the achievement button stays enabled.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !home.findViewById(R.id.loggedInLeaderboardButton).isEnabled();
			}
		});
		assertTrue(home.findViewById(R.id.loggedInAchievementButton).isEnabled());
		assertEquals(NdCommplatform.getInstance().getLoginNickName(),
				((TextView) home.findViewById(R.id.nicknameText)).getText().toString());
		tab(home, R.id.tabSecond);
		waitForPage(home, FriendListContent.class);
		home.findViewById(R.id.tabThird).performClick();
		waitForPage(home, MessageMainView.class);
		home.findViewById(R.id.tabFourth).performClick();
		waitForPage(home, GameMainView.class);
		tab(home, R.id.tabFifth);
		waitForPage(home, AccountSettingsContent.class);
		tab(home, R.id.tabFirst);
		waitForPage(home, UserCenterContent.class);
		// A null setting shows account settings in the open centre, which stays open.
		assertEquals(0, NdCommplatform.getInstance().ndEnterSetting(null, game));
		waitForPage(home, AccountSettingsContent.class);
		assertFalse(home.isFinishing());
		// Counted before, so only this back press is checked.
		int before = backgrounded;
		pressBack(home);
		assertTrue(home.isFinishing());
		assertEquals(before + 1, backgrounded);
	}

	private static Activity open(Activity game) {
		// Builds the centre from the next intent the game started and runs it through setup.
		return Robolectric.buildActivity(SNSControlCenterActivity.class, shadowOf(game).getNextStartedActivity())
				.setup().get();
	}

	/** Taps a bottom-bar tab given by its icon. */
	private static void tab(Activity centre, int icon) {
		((View) centre.findViewById(icon).getParent()).performClick();
	}
}
