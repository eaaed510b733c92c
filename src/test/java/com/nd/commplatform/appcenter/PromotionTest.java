package com.nd.commplatform.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSAppPromotionActivity;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.request.ServiceClient;
import com.nd.commplatform.service.NdDownloadService;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The promotion text and the promotion wall, which downloads a promoted app. */
public class PromotionTest extends AppCenterScreens {

	/**
	 * Set by the text callback; null until it has run.
	 */
	private String promotionText;
	/**
	 * Set when the wall reports that it closed.
	 */
	private boolean wallClosed;

	@Test
	public void promotionWallListsPromotionsAndDownloadsOne() throws Exception {
		server.addAccount("alice", "secret1");
		// The promoted app is registered so the promotion belongs to a known app.
		server.registerApp(200002, "other-key", "Other Game");
		String apk = server.addAppRelease(200002, "com.example.other", "Other Game", "1.0", 0, "", new byte[4000]);
		server.addPromotion(200002, "Gold", 100, "Play Other Game for 100 gold");
		// The key is "Promotion" plus the asking app's id, here "Promotion100001".
		server.putText("Promotion" + ExampleGame.APP_ID, "Gold for playing Other Game");
		ExampleGame game = startGame();
		deviceHasAnId(game);
		waitForLogin(loginAs(game, "alice", "secret1"));

		NdCommplatform.getInstance().ndGetAppPromotion(game, new NdCallbackListener<String>() {
			public void callback(int code, String text) {
				promotionText = code + " " + text;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return promotionText != null;
			}
		});
		// The callback joins code and text, so "0 ..." means code 0 and the asking app's text.
		assertEquals("0 Gold for playing Other Game", promotionText);

		assertEquals(0, NdCommplatform.getInstance().ndEnterAppPromotion(game, new NdMiscCallbackListener.ExitPromotionNotify() {
			public void exitPromotionNotify() {
				wallClosed = true;
			}
		}));
		// Robolectric records the start, so the wall is built from the recorded intent.
		ActivityController<SNSAppPromotionActivity> controller = Robolectric.buildActivity(
				SNSAppPromotionActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		final Activity wall = controller.get();
		final ListView list = (ListView) wall.findViewById(R.id.np_app_promotion_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A ListView creates its row views only on layout, so it is laid out on each poll;
				// 480 by 800 is room enough for one row.
				list.layout(0, 0, 480, 800);
				return list.getChildCount() == 1;
			}
		});
		assertEquals("Other Game", ((TextView) list.getChildAt(0).findViewById(R.id.np_app_promotion_item_text)).getText().toString());
		assertEquals("Play Other Game for 100 gold", ((TextView) list.getChildAt(0).findViewById(R.id.np_app_promotion_item_note)).getText().toString());

		// Set before the download is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		list.getChildAt(0).findViewById(R.id.np_app_promotion_item_download).performClick();
		Intent download = startedService(wall, NdDownloadService.class);
		// Robolectric does not run started services, so the service is built from the recorded
		// intent with flags 0 and start id 1.
		Robolectric.buildService(NdDownloadService.class, download).create().startCommand(0, 1);
		final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download's notification is looked up under the hash code of the package URL.
		final int id = apk.hashCode();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Notification n = shadowOf(notifications).getNotification(id);
				// The wait ends on the notification whose tap opens an activity, the one that
				// starts the install.
				return n != null && shadowOf(n.contentIntent).isActivityIntent();
			}
		});
		Intent install = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The saved file has the 4000 bytes the server served.
		assertEquals(4000, new File(install.getData().getPath()).length());

		wall.findViewById(R.id.np_app_promotion_back).performClick();
		assertTrue(wall.isFinishing());
		// Finishing alone does not run the lifecycle here, so the wall is paused, stopped and
		// destroyed by hand, and the looper is run before the exit callback is checked.
		controller.pause().stop().destroy();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(wallClosed);
	}

	/** Act 602 answers the asking app's text; act 1004 answers OK only for an award the player took up. */
	@Test
	public void promotionTextAndAwardAreTheAskingApps() {
		server.addAccount("alice", "secret1");
		server.registerApp(200002, "other-key", "Other Game");
		server.addPromotion(200002, "Gold", 100, "Play Other Game for 100 gold");
		server.putText("Promotion" + ExampleGame.APP_ID, "Gold for playing Other Game");
		// A different text under the other app's key, so the answer shows whose text was sent.
		server.putText("Promotion200002", "Gems for playing Example Game");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");

		Result<String> text = new Result<String>();
		NdCommplatform.getInstance().ndGetAppPromotion(game, text);
		// Only the asking app's text comes back, never that of app 200002.
		assertEquals("Gold for playing Other Game", text.await().data);

		Result<Object> taken = new Result<Object>();
		// Taken up for app 200002, so this answers 0.
		ServiceClient.getInstance().checkPromotion(game, 200002, taken);
		assertEquals(0, taken.await().code.intValue());
		Result<Object> award = new Result<Object>();
		ServiceClient.getInstance().checkPromotionAward(game, award);
		assertEquals(1004002, award.await().code.intValue()); // Example Game's award was not taken up
	}
}
