package com.nd.commplatform.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.OnInitCompleteListener;
import com.nd.commplatform.PlatformTest;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.appcenter.AppCenterScreens;
import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.versionupdate.ND2VersionUpdateService;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** NdInit and its update gate against the stand-in; orientation and debug mode. */
public class StartTest extends PlatformTest {

	/**
	 * Release kind 1 must give a dialog that Back cannot close, then a start that ends with result
	 * 1 and a finishing game.
	 */
	@Test
	public void forcedUpdateCannotBeRefusedAndEndsTheStart() {
		String url = server.addAppRelease(ExampleGame.APP_ID, "com.nd.commplatform", "Example Game", "2.0", 1,
				"Fixes", new byte[100]);
		// setup() runs the start at once, so storage must be marked mounted before the activity is
		// built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		AlertDialog dialog = waitForDialog();
		// Both the down and the up event are sent, so a dialog reacting to either is covered; it
		// must still be showing afterwards.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForInit(game);
		assertEquals(1, game.initResult.intValue());
		assertTrue(game.isFinishing());
		// Confirming hands the download to ND2VersionUpdateService with the release's url as its
		// "url" extra.
		assertEquals(url, AppCenterScreens.startedService(game, ND2VersionUpdateService.class).getStringExtra("url"));
	}

	@Test
	public void suggestedUpdateMayBeDeclined() {
		// Release kind 2 gives a dialog whose negative button lets the start go on with result 0.
		server.addAppRelease(ExampleGame.APP_ID, "com.nd.commplatform", "Example Game", "2.0", 2, "Fixes", new byte[100]);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForInit(game);
		assertEquals(0, game.initResult.intValue());
		assertFalse(game.isFinishing());
		// Declining must start no service at all, so no download begins.
		assertNull(shadowOf(game).getNextStartedService());
	}

	@Test
	public void aFailedCheckEndsTheStartUnlessTheGameLetsItGoOn() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the server stopped the version check fails; confirming that dialog ends the start
		// with result 1.
		server.stop();
		final ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForInit(game);
		assertEquals(1, game.initResult.intValue());
		assertTrue(game.isFinishing());

		// A one-element array, because the anonymous listener can only capture final locals; null
		// means no result yet.
		final Integer[] code = new Integer[1];
		NdAppInfo info = new NdAppInfo();
		info.setAppId(ExampleGame.APP_ID);
		info.setAppKey(ExampleGame.APP_KEY);
		// ndVersionCheckStatus 1 lets the start go on after a failed check: result 0 and the host
		// stays open, with the server still stopped.
		info.ndVersionCheckStatus = 1;
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// ndInit returns 0 at once; the start-up result arrives later through the listener.
		assertEquals(0, NdCommplatform.getInstance().ndInit(host, info, new OnInitCompleteListener() {
			public void finishInitProcess(int c) {
				code[0] = c;
			}
		}));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return code[0] != null;
			}
		});
		assertEquals(0, code[0].intValue());
		assertFalse(host.isFinishing());
	}

	@Test
	public void badArgumentsGiveMinus5() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		OnInitCompleteListener listener = new OnInitCompleteListener() {
			public void finishInitProcess(int c) {
				// Any call means an invalid argument got past the check.
				throw new AssertionError("start-up ran");
			}
		};
		NdAppInfo noId = new NdAppInfo();
		noId.setAppKey(ExampleGame.APP_KEY);
		NdAppInfo noKey = new NdAppInfo();
		noKey.setAppId(ExampleGame.APP_ID);
		NdAppInfo good = new NdAppInfo();
		good.setAppId(ExampleGame.APP_ID);
		good.setAppKey(ExampleGame.APP_KEY);
		// A missing app id, a missing key, null info and a null activity each give -5, and no
		// start-up runs.
		assertEquals(-5, NdCommplatform.getInstance().ndInit(host, noId, listener));
		assertEquals(-5, NdCommplatform.getInstance().ndInit(host, noKey, listener));
		assertEquals(-5, NdCommplatform.getInstance().ndInit(host, null, listener));
		assertEquals(-5, NdCommplatform.getInstance().ndInit(null, good, listener));
	}

	@Test
	public void orientationAndDebugModeReachTheScreens() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// In debug mode, debugUrl.xml in the storage root replaces the app-centre page; the page
		// is resolved against the server address, as the check below shows.
		FileWriter debugUrls = new FileWriter(new File(Environment.getExternalStorageDirectory(), "debugUrl.xml"));
		debugUrls.write("<urls><ActAppCenterUrl>DebugCenter.aspx</ActAppCenterUrl></urls>");
		debugUrls.close();
		// Both settings are made before the start so the screens opened later pick them up.
		NdCommplatform.getInstance().ndSetDebugMode(1);
		NdCommplatform.getInstance().ndSetScreenOrientation(NdCommplatform.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		ExampleGame game = startGame();
		assertEquals(0, game.initResult.intValue());
		AppCenterScreens.deviceHasAnId(game);
		NdCommplatform.getInstance().ndEnterAppCenter(0, game);
		Activity centre = Robolectric.buildActivity(SNSControlCenterActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, centre.getRequestedOrientation());
		final WebView web = AppCenterScreens.find(centre.getWindow().getDecorView(), WebView.class, false).get(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		// The debug page is loaded from the server address with a query string appended.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.getAddress() + "DebugCenter.aspx?"));

		AppCenterScreens.pressBack(centre);
		// An orientation value of 7 must lead the centre to request SCREEN_ORIENTATION_SENSOR.
		NdCommplatform.getInstance().ndSetScreenOrientation(7);
		NdCommplatform.getInstance().ndEnterAppCenter(0, game);
		centre = Robolectric.buildActivity(SNSControlCenterActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, centre.getRequestedOrientation());
	}

	/**
	 * Polls until the game's start callback has stored a result; null means start-up is still
	 * running.
	 */
	static void waitForInit(final ExampleGame game) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.initResult != null;
			}
		});
	}

	/**
	 * Waits until the latest AlertDialog is showing, then returns that dialog.
	 */
	static AlertDialog waitForDialog() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
