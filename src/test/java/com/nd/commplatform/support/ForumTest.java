package com.nd.commplatform.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.gc.activity.ForumActivity;
import com.nd.commplatform.rank.RankTestBase;
import com.nd.commplatform.request.ForumToolbarFragment;
import com.nd.commplatform.request.PlatformCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The forum and any address in ForumActivity; start-up waits for the forum the splash notice opened. */
public class ForumTest extends RankTestBase {

	/**
	 * Depth-first with the parent before its children, so results follow the order of the view
	 * tree; matches accumulate in found.
	 */
	private static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private static ActivityController<ForumActivity> openForum(ExampleGame game) {
		// getNextStartedActivity consumes the intent, so each call takes the next started
		// activity.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(ForumActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ForumActivity.class, intent).setup();
	}

	private static String loadedUrl(ForumActivity forum) {
		WebView web = find(forum.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);
		return shadowOf(web).getLastLoadedUrl();
	}

	private static int forumCloseBroadcasts(ExampleGame game) {
		int n = 0;
		for (Intent sent : shadowOf(game.getApplication()).getBroadcastIntents()) {
			// The action broadcast when a forum closes.
			if ("com.nd.commplatform.forum.close".equals(sent.getAction())) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void opensTheForumAndAnyAddressAndTellsWhenClosed() {
		String alice = server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");

		assertEquals(0, NdCommplatform.getInstance().ndEnterAppBBS(game, 0));
		ActivityController<ForumActivity> forum = openForum(game);
		// The address is built from the session id, the user id and the app id, in that order.
		assertEquals(server.getAddress() + "Bbs.aspx?SessionId=" + NdCommplatform.getInstance().getSessionId()
				+ "&Uin=" + alice + "&appID=" + ExampleGame.APP_ID, loadedUrl(forum.get()));
		View toolbar = forum.get().getSupportFragmentManager().findFragmentByTag(ForumToolbarFragment.TAG).getView();
		List<TextView> texts = find(toolbar, TextView.class, new ArrayList<TextView>());
		assertEquals("Forum", texts.get(0).getText().toString());

		// A blank address gives -5 and starts nothing; otherwise the next openForum would pick up
		// that intent instead.
		assertEquals(-5, NdCommplatform.getInstance().ndEnterUrlView(game, " "));
		assertEquals(0, NdCommplatform.getInstance().ndEnterUrlView(game, server.getAddress() + "news"));
		ActivityController<ForumActivity> page = openForum(game);
		assertEquals(server.getAddress() + "news", loadedUrl(page.get()));

		int before = forumCloseBroadcasts(game);
		List<ImageView> icons = find(toolbar, ImageView.class, new ArrayList<ImageView>());
		// The last image in the toolbar is the close button.
		icons.get(icons.size() - 1).performClick(); // back, refresh, forward, then the close button
		assertEquals(true, forum.get().isFinishing());
		// Destroying the forum sends exactly one close broadcast more than before.
		forum.pause().stop().destroy();
		assertEquals(before + 1, forumCloseBroadcasts(game));
	}

	@Test
	public void startUpWaitsForTheForumTheSplashNoticeOpened() {
		server.addStartNotice("Spring event: double coins!", server.getAddress() + "event");
		// Notices fetched at one start are shown only at the next one.
		final ExampleGame first = startGame(); // start-up stores the notices for the next start
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Queried with the current time, so only notices still valid count.
				return !PlatformCacheManager.getInstance(first).queryTextNotices(System.currentTimeMillis()).isEmpty();
			}
		});

		final ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		final List<TextView> notice = new ArrayList<TextView>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog splash = ShadowDialog.getLatestDialog();
				if (splash == null || !splash.isShowing()) {
					return false;
				}
				for (TextView text : find(splash.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
					if ("Spring event: double coins!".equals(text.getText().toString())) {
						notice.add(text);
					}
				}
				return !notice.isEmpty();
			}
		});
		// Tapping the notice opens the forum at the notice's address.
		notice.get(0).performClick();
		ActivityController<ForumActivity> forum = openForum(game);
		assertEquals(server.getAddress() + "event", loadedUrl(forum.get()));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The splash closes, but the start result stays null until the forum is closed.
				return !ShadowDialog.getLatestDialog().isShowing(); // start-up is over behind the forum
			}
		});
		assertNull(game.initResult);
		forum.pause().stop().destroy();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.initResult != null;
			}
		});
		assertEquals(0, game.initResult.intValue());
	}
}
