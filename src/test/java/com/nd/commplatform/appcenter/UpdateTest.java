package com.nd.commplatform.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdRankInfo;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.request.AccountSettingsContent;
import com.nd.commplatform.request.AppUpdateView;
import com.nd.commplatform.versionupdate.ND2VersionUpdateService;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The update page, the update service's download and notification, and the install. */
public class UpdateTest extends AppCenterScreens {

	@Test
	public void updatePageDownloadsTheNewVersionAndTheNotificationInstallsIt() throws Exception {
		server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		deviceHasAnId(game);
		waitForLogin(loginAs(game, "alice", "secret1"));
		// The release is added after start-up, which offers an update when one exists at launch
		// (see the next test).
		server.addAppRelease(ExampleGame.APP_ID, "com.nd.commplatform", "Example Game", "2.0", 2, "Fixes", new byte[5000]);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		assertEquals(0, NdCommplatform.getInstance().ndEnterUserSetting(0, game));
		final Activity centre = Robolectric.buildActivity(SNSControlCenterActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		waitForPage(centre, AccountSettingsContent.class);
		// The protection_item row leads to the update page.
		centre.findViewById(R.id.protection_item).performClick();
		waitForPage(centre, AppUpdateView.class);
		// The version texts are filled from the server's answer, so the wait is for the
		// description and the download control being shown.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) centre.findViewById(R.id.ND2AppDiscrib)).getText().length() > 0
						&& centre.findViewById(R.id.ND2Connection).isShown();
			}
		});
		assertEquals("Version: 2.0", ((TextView) centre.findViewById(R.id.ND2AppVersion)).getText().toString());
		assertEquals("Provider: Example Game", ((TextView) centre.findViewById(R.id.ND2AppDiscrib)).getText().toString());
		// The upgrade button has no id to find it by, so it is matched by its label.
		for (Button b : find(centre, Button.class)) {
			if (b.getText().toString().equals(centre.getString(R.string.nd_app_upgrade))) {
				b.performClick();
			}
		}
		// Confirms the download in the dialog that follows.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent start = startedService(centre, ND2VersionUpdateService.class);

		// Robolectric does not run started services, so the service is built from the recorded
		// intent.
		Robolectric.buildService(ND2VersionUpdateService.class, start).create().startCommand(0, 1);
		final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The notification is kept under the app id; the done icon marks a finished
				// download.
				Notification n = shadowOf(notifications).getNotification(ExampleGame.APP_ID);
				return n != null && n.icon == android.R.drawable.stat_sys_download_done;
			}
		});
		// The sent intent is delivered on the main looper, and the started activity is recorded on
		// the application.
		shadowOf(notifications).getNotification(ExampleGame.APP_ID).contentIntent.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(5000, new File(install.getData().getPath()).length());
		// Once the install starts, no notification is left.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void takingASuggestedUpdateLeavesTheGameItsAppIdAndKey() {
		server.addAccount("alice", "secret1");
		server.addLeaderboard(ExampleGame.APP_ID, "distance", "Distance");
		server.addAppRelease(ExampleGame.APP_ID, "com.nd.commplatform", "Example Game", "2.0", 2, "Fixes", new byte[100]);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Built directly, not with startGame, so the update dialog shown at start-up can be
		// answered.
		ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent start = startedService(game, ND2VersionUpdateService.class);

		Robolectric.buildService(ND2VersionUpdateService.class, start).create().startCommand(0, 1);
		// Running the update service leaves the game's app id as it was.
		assertEquals(ExampleGame.APP_ID, NdCommplatform.getInstance().getAppId());
		deviceHasAnId(game);
		waitForLogin(loginAs(game, "alice", "secret1"));
		Result<NdPageList<NdRankInfo>> boards = new Result<NdPageList<NdRankInfo>>();
		// The board list is asked for with the game's own id and key; it answers only if both are
		// still set.
		assertEquals(0, NdCommplatform.getInstance().ndGetLeaderBoard(game, boards));
		assertEquals("Distance", boards.await().data.getList().get(0).getLeaderBoardName());
	}
}
