package com.nd.commplatform.rank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.PlatformTest;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSControlCenterActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Leaderboard and achievement tests: a callback that remembers what it heard, and the platform screen. */
public abstract class RankTestBase extends PlatformTest {

	/** Logs the player out (a player an earlier test of the class logged in, too). */
	protected void logOut(Activity game) {
		// Logout finishes asynchronously; the next logIn or platform call must not see the old
		// session.
		NdCommplatform.getInstance().ndLogout(1, game);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !NdCommplatform.getInstance().isLogined();
			}
		});
	}

	/** Logs name in, submits the score and logs out again; returns the code ndSubmitScore reported. */
	protected int submitAs(Activity game, String name, String password, String board, int score, String text) {
		logIn(game, name, password);
		Result<Object> r = new Result<Object>();
		NdCommplatform.getInstance().ndSubmitScore(board, score, text, game, r);
		// Must finish before logOut, or the score could be sent with no player logged in.
		r.await();
		logOut(game);
		return r.code;
	}

	/** The platform screen the library started from the game. */
	protected Activity openedScreen(Activity game) {
		// Each call takes the next started intent, so call it once for each screen the game
		// opened.
		Intent intent = shadowOf(game).getNextStartedActivity();
		// setup() runs the activity through its start-up, so its views exist on return.
		return Robolectric.buildActivity(SNSControlCenterActivity.class, intent).setup().get();
	}

	/** The page the platform screen shows now. */
	protected static ViewGroup page(Activity screen) {
		// The current page is the only child of content_container.
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.content_container)).getChildAt(0);
	}

	/** The text of view textId in each row of the list, top to bottom. */
	protected static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		// Counts only the rows the list has laid out; rows without a textId view, such as headers,
		// are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(textId);
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	/** Taps row i of a list the library fills through ListAdapterHelper (the row's view takes the tap). */
	protected static void tapRow(ListView list, int i) {
		((ViewGroup) list.getChildAt(list.getHeaderViewsCount() + i)).getChildAt(0).performClick();
	}

	/** Runs the main looper until the page's list shows n rows with textId. */
	protected static ListView awaitRows(final Activity screen, final int listId, final int textId, final int n) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) screen.findViewById(listId);
				// At least n, so a list that already shows more rows also ends the wait.
				return list != null && rows(list, textId).size() >= n;
			}
		});
		return (ListView) screen.findViewById(listId);
	}

	/** Runs the main looper until the screen shows a view with that id. */
	protected static View await(final Activity screen, final int id) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(id) != null;
			}
		});
		return screen.findViewById(id);
	}

	/** The player presses the back key. */
	protected static void back(Activity screen) {
		// Only the key-down event is sent; that is enough to leave the current page.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
