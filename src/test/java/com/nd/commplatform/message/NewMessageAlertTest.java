package com.nd.commplatform.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.friend.SocialTest;
import com.nd.commplatform.service.NdNewMessageNotification;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class NewMessageAlertTest extends SocialTest {

	/**
	 * The login starts the alert service; with the game in front it polls the counts,
	 * shows the alert, whose tap opens the message centre; the logout stops it.
	 */
	@Test
	public void alertShowsNewMessagesAndOpensTheCentre() {
		String alice = server.addAccount("alice", "secret1");
		server.addAccount("bob", "secret2");
		ExampleGame game = startGame();
		logIn(game, "bob", "secret2");
		Result<String> sent = new Result<String>();
		NdCommplatform.getInstance().ndSendFriendMsg(alice, "Hi", game, sent);
		assertEquals(0, sent.await().code.intValue());
		logOut(game);
		Application app = RuntimeEnvironment.getApplication();
		// Drains the services started so far, so the next read gets the one alice's login starts.
		while (shadowOf(app).getNextStartedService() != null) {
		}

		logIn(game, "alice", "secret1");
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(NdNewMessageNotification.class.getName(), start.getComponent().getClassName());
		// The alert shows only while the game is in front, so a running task with the game as its
		// base activity is set up.
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.baseActivity = new ComponentName(app, ExampleGame.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(front));
		// Robolectric does not run started services, so the service is built from the login's
		// intent; startCommand takes flags 0 and start id 1.
		ServiceController<NdNewMessageNotification> service = Robolectric
				.buildService(NdNewMessageNotification.class, start).create().startCommand(0, 1);

		// The alert is added as a window; the shadow window manager records the views added to it.
		final ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
		final View[] alert = new View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (View v : windows.getViews()) {
					// If several windows match, the last one is kept.
					if (findText(v, "You have 1 new messages") != null) {
						alert[0] = v;
					}
				}
				return alert[0] != null;
			}
		});
		alert[0].performClick();
		// The tap starts the centre from the service, so the intent is read from the service's
		// shadow, not the game's.
		Intent centre = shadowOf(service.get()).getNextStartedActivity();
		Activity window = Robolectric.buildActivity(SNSControlCenterActivity.class, centre).setup().get();
		assertNotNull(waitForText(window, "Hi"));

		// ndLogout is called directly: the stop must come from the logout itself.
		NdCommplatform.getInstance().ndLogout(0, game);
		assertEquals(start.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		// Robolectric does not destroy the service on stop, so the test destroys it.
		service.destroy();
	}
}
