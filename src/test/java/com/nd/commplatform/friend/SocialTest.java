package com.nd.commplatform.friend;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.PlatformTest;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.request.ActivityRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Base of the friend and message tests: logging players in and out, the platform's screens and
 * the answers the game's listeners hear.
 */
public abstract class SocialTest extends PlatformTest {

	/** Logs the player out as the game does, closing the platform's window first. */
	protected void logOut(Activity game) {
		// ActivityRouter holds the platform window while one is open; it is finished before the
		// logout.
		if (ActivityRouter.getActivity() != null) {
			ActivityRouter.getActivity().finish();
		}
		NdCommplatform.getInstance().ndLogout(0, game);
		// Gives the logout's work time to run before the test goes on.
		idle(500);
	}

	/** Builds the platform window the last call started from the game. */
	protected Activity openedWindow(Activity game) {
		// Each call takes the next started intent off the queue, so every window the test builds
		// needs its own start from the game.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertNotNull("the platform window was started", intent);
		// Robolectric does not launch started activities itself, so the window is built here from
		// the game's intent.
		Activity window = Robolectric.buildActivity(SNSControlCenterActivity.class, intent).setup().get();
		idle(300);
		return window;
	}

	/**
	 * The index and size are passed as given; the tests start pages at 1.
	 */
	protected static NdPagination page(int index, int size) {
		NdPagination page = new NdPagination();
		page.setPageIndex(index);
		page.setPageSize(size);
		return page;
	}

	/** Runs the main looper for about ms milliseconds. */
	protected static void idle(final long ms) {
		// Counted on the wall clock, not on the looper's clock.
		final long end = System.currentTimeMillis() + ms;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/** Waits until a shown view of the window holds the text and returns it. */
	protected static TextView waitForText(final Activity window, final String text) {
		// One-element array, so the anonymous Callable can hand the found view back.
		final TextView[] found = new TextView[1];
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					found[0] = findText(window.getWindow().getDecorView(), text);
					return found[0] != null;
				}
			});
		} catch (AssertionError e) {
			StringBuilder shown = new StringBuilder();
			for (View v : shownViews(window.getWindow().getDecorView())) {
				if (v instanceof TextView) {
					shown.append(" [").append(((TextView) v).getText()).append(']');
				}
			}
			throw new AssertionError("no \"" + text + "\" among" + shown);
		}
		return found[0];
	}

	/** Waits until the window's title bar shows the text (the page is on top). */
	protected static void waitForTitle(final Activity window, final String title) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView v = (TextView) window.findViewById(R.id.title_text);
				// contentEquals, since the shown text is a CharSequence and need not be a String.
				return v != null && title.contentEquals(v.getText());
			}
		});
	}

	/** Waits until the window holds a shown view with that id and returns it. */
	protected static View waitForView(final Activity window, final int id) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = window.findViewById(id);
				// isShown also requires every ancestor to be visible.
				return v != null && v.isShown();
			}
		});
		return window.findViewById(id);
	}

	/** Taps the text's row: the nearest view, from the text up, that takes clicks or is a list row. */
	protected static void tapRow(View text) {
		View v = text;
		// Walks up to the first view with a click listener or to a list row. The text must sit
		// under one of them; otherwise the walk leaves the view tree and the cast fails.
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			// performItemClick calls the list's item click listener as a tap on the row would.
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
		idle(300);
	}

	/** The shown view holding exactly the text, or null. */
	protected static TextView findText(View root, String text) {
		for (View v : shownViews(root)) {
			// The text must match exactly, not as a part.
			if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
				return (TextView) v;
			}
		}
		return null;
	}

	/** The views of the tree under root that are shown. */
	protected static List<View> shownViews(View root) {
		List<View> out = new ArrayList<View>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<View> out) {
		// A view that is not VISIBLE hides its whole subtree, so none of its children are
		// collected.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		out.add(v);
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
