package com.nd.commplatform.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdPageCallbackListener;
import com.nd.commplatform.PlatformTest;
import com.nd.commplatform.R;
import com.nd.commplatform.example.ExampleGame;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The pause page and the exit page, with the ads of the start-up configuration. */
public class PauseExitTest extends PlatformTest {

	/**
	 * Counts onComplete calls; each test starts again at 0.
	 */
	private int completed;

	@Test
	public void pausePageShowsTheConfiguredAdAndReportsWhenClosed() {
		server.addPageAd(2, 7, 1, "Try our new puzzle game");
		ExampleGame game = startGame();
		NdCommplatform.getInstance().ndPause(new NdPageCallbackListener.OnPauseCompleteListener(game) {
			public void onComplete() {
				completed++;
			}
		});
		// ndPause shows the page at once, so it is the latest dialog.
		final Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		// The ad text arrives asynchronously from the start-up configuration.
		waitForText(page, R.id.pauseTitle, "Try our new puzzle game");
		// The listener is not called while the page is open, only once it closes.
		assertEquals(0, completed);
		page.findViewById(R.id.pauseClose).performClick();
		assertFalse(page.isShowing());
		assertEquals(1, completed);
	}

	@Test
	public void exitPageReportsOnlyAConfirmedExit() {
		server.addPageAd(3, 8, 1, "See you soon");
		ExampleGame game = startGame();
		NdPageCallbackListener.OnExitCompleteListener listener = new NdPageCallbackListener.OnExitCompleteListener(game) {
			public void onComplete() {
				completed++;
			}
		};
		NdCommplatform.getInstance().ndExit(listener);
		Dialog page = ShadowDialog.getLatestDialog();
		waitForText(page, R.id.exitAdDescription, "See you soon");
		assertEquals("Exit " + NdCommplatform.getInstance().getAppName() + "?", ((TextView) page.findViewById(R.id.exitTitle)).getText().toString());
		// The close button dismisses the page without reporting an exit.
		page.findViewById(R.id.exitCloseButton).performClick();
		assertFalse(page.isShowing());
		assertEquals(0, completed);

		// A second ndExit opens a new page, now the latest dialog.
		NdCommplatform.getInstance().ndExit(new NdPageCallbackListener.OnExitCompleteListener(game) {
			public void onComplete() {
				completed++;
			}
		});
		page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		// Only the action button confirms the exit and calls the listener.
		page.findViewById(R.id.exitActionButton).performClick();
		assertFalse(page.isShowing());
		assertEquals(1, completed);
	}

	private static void waitForText(final Dialog page, final int id, final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = page.findViewById(id);
				return v.isShown() && text.equals(((TextView) v).getText().toString());
			}
		});
	}
}
