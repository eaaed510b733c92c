package com.nd.commplatform.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdPageCallbackListener;
import com.nd.commplatform.R;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.rank.RankTestBase;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The install channel report (act 97) and the statistics StatInitializer posts. */
public class ChannelTest extends RankTestBase {

	@Test
	public void reportsTheChannelTheServerHandedOut() {
		// The channel id the server hands out for this app at the client start.
		server.setAppChannel(ExampleGame.APP_ID, "store-17");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "9774d56d682e549c"); // a device has an id; the client start sends it
		ExampleGame game = startGame();
		final ExampleGame shown = game;
		// Login is started only so that act 1 runs; the wait ends on whichever comes first, being
		// logged in or a login screen opening.
		NdCommplatform.getInstance().ndLoginEx(game); // the client start (act 1) hands out the channel
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return NdCommplatform.getInstance().isLogined() || shadowOf(shown).peekNextStartedActivity() != null;
			}
		});
		Result<Object> sent = new Result<Object>();
		NdCommplatform.getInstance().ndSendChannel(game, sent);
		assertEquals(0, sent.await().code.intValue());
		Map<String, Object> report = server.getChannelReports().get(0);
		// Every value arrives as a string, so the expected list holds strings.
		assertEquals(Arrays.asList("store-17", "8", "3.2.6.4"),
				Arrays.asList(report.get("ChannelId"), report.get("Platform"), report.get("PlatformVersion")));
	}

	/** Runs the main looper until the stand-in has n statistics uploads; returns the last one's records. */
	private List<?> awaitUpload(final int n) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getStats().size() >= n;
			}
		});
		// n counts all uploads since the test began, so the nth sits at index n - 1; for example,
		// awaitUpload(2) reads element 1.
		return (List<?>) ((Map<?, ?>) server.getStats().get(n - 1)).get("Resources");
	}

	@Test
	public void postsTheRecordedAdViewsAtTheNextStart() {
		server.addPageAd(2, 7, 1, "Try our new puzzle game");
		ExampleGame game = startGame();
		// The first start posts an upload with no records, because nothing has been recorded yet.
		assertEquals(0, awaitUpload(1).size());
		NdCommplatform.getInstance().ndPause(new NdPageCallbackListener.OnPauseCompleteListener(game) {
			public void onComplete() {
			}
		});
		final Dialog pause = ShadowDialog.getLatestDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView title = (TextView) pause.findViewById(R.id.pauseTitle);
				// Once the ad text shows in the pause dialog, the view has been recorded.
				return "Try our new puzzle game".equals(title.getText().toString()); // the view is recorded
			}
		});

		Robolectric.buildActivity(ExampleGame.class).setup(); // the next start posts the records
		List<?> records = awaitUpload(2);
		assertEquals(1, records.size());
		Map<?, ?> view = (Map<?, ?>) records.get(0);
		// Resid 7 and Position 2 match the ad added above; the AppId is sent as a string.
		assertEquals(Arrays.asList("7", "2", "2", String.valueOf(ExampleGame.APP_ID)),
				Arrays.asList(view.get("Resid"), view.get("StatType"), view.get("Position"), view.get("AppId")));

		Robolectric.buildActivity(ExampleGame.class).setup(); // the server took them: nothing is posted twice
		// An upload is still made at each start, but it is empty.
		assertEquals(0, awaitUpload(3).size());
	}
}
