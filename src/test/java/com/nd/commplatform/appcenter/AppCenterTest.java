package com.nd.commplatform.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.gc.activity.ForumActivity;
import com.nd.commplatform.request.ActivityRouter;
import com.nd.commplatform.request.AppAchieveContent;
import com.nd.commplatform.request.ConfigConstants;
import com.nd.commplatform.request.InviteContent;
import com.nd.commplatform.request.RankContent;
import com.nd.commplatform.request.StrangerListView2;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The app centre and its page hooks. */
public class AppCenterTest extends AppCenterScreens {

	/** The next test of the class starts with no platform screen open. */
	@After
	public void closeCentre() {
		// ActivityRouter keeps the activity across tests, so it is finished here.
		if (ActivityRouter.getActivity() != null) {
			ActivityRouter.getActivity().finish();
		}
	}

	@Test
	public void appCentreLoadsItsPageAndItsHooksOpenTheirPages() throws Exception {
		server.addAccount("alice", "secret1");
		// The returned URL is where the package of 3000 bytes is served; its length is checked
		// after the install.
		String apk = server.addAppRelease(200002, "com.example.other", "Other Game", "1.0", 0, "", new byte[3000]);
		ExampleGame game = startGame();
		deviceHasAnId(game);
		// This is called before login and still answers 0.
		assertEquals(0, NdCommplatform.getInstance().ndEnterPlatform(0, game));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(3, intent.getIntExtra("intent_category", -1));
		assertEquals(4, intent.getIntExtra("intent_view", -1));

		waitForLogin(loginAs(game, "alice", "secret1"));
		String uin = server.uinOf("alice");
		NdCommplatform.getInstance().ndEnterAppCenter(0, game, 200002);
		// Robolectric records started activities without creating them, so the centre is built
		// from the recorded intent.
		final Activity centre = Robolectric.buildActivity(SNSControlCenterActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		final WebView web = find(centre, WebView.class).get(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith(server.getAddress()));
		// The "&" on both sides makes the match exact: with uid 12, "&uid=123&" would not pass.
		assertTrue(page, page.contains("?id=200002&") && page.contains("&uid=" + uin + "&"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// The web view loads nothing, so each hook is handed to the client directly as a URL
		// ending in the tag and the hook name.
		String hook = "http://127.0.0.1/" + ConfigConstants.platformTag;
		// The hooks carry the game's own app id, 100001, not the centre's 200002.
		client.shouldOverrideUrlLoading(web, hook + "GoLeaderBoard?appID=100001&uin=" + uin);
		waitForPage(centre, RankContent.class);
		client.shouldOverrideUrlLoading(web, hook + "GoAchievement?appID=100001&uin=" + uin);
		waitForPage(centre, AppAchieveContent.class);
		client.shouldOverrideUrlLoading(web, hook + "GoWhoPlay?appID=100001");
		waitForPage(centre, StrangerListView2.class);
		client.shouldOverrideUrlLoading(web, hook + "GoInviteFriend?appID=100001");
		waitForPage(centre, InviteContent.class);
		client.shouldOverrideUrlLoading(web, hook + "GoBBS?appID=100001");
		// Unlike the other hooks, the forum opens as a separate activity rather than a page in the
		// centre.
		Intent forum = shadowOf(centre).getNextStartedActivity();
		assertEquals(ForumActivity.class.getName(), forum.getComponent().getClassName());
		assertEquals(100001, forum.getIntExtra("app_id", 0));

		// Set before the download hook, which writes the package to storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		client.shouldOverrideUrlLoading(web, hook + "DownApp?name=Other&url=" + URLEncoder.encode(apk, "UTF-8")
				+ "&appID=200002&packagesize=3000&version=1.0&package=other.apk");
		// The first dialog asks to download; its positive button starts it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog showing now is kept, so the wait ends only when a different dialog takes its
		// place.
		final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != progress;
			}
		});
		// The positive button of the next dialog starts the install.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent install = shadowOf(centre).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertTrue(install.getData().getPath().endsWith("other.apk"));
		assertEquals(3000, new File(install.getData().getPath()).length());
	}

	@Test
	public void forumHookWithoutAnAppIdStillOpensTheForum() {
		// No account and no login: the centre opens for a player who has not signed in.
		ExampleGame game = startGame();
		deviceHasAnId(game);
		NdCommplatform.getInstance().ndEnterAppCenter(0, game, 200002);
		Activity centre = Robolectric.buildActivity(SNSControlCenterActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		final WebView web = find(centre, WebView.class).get(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		// The hook has no appID parameter at all.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/" + ConfigConstants.platformTag + "GoBBS");
		Intent forum = shadowOf(centre).getNextStartedActivity();
		assertEquals(ForumActivity.class.getName(), forum.getComponent().getClassName());
	}
}
