package com.nd.commplatform.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdPageCallbackListener;
import com.nd.commplatform.R;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.appcenter.AppCenterScreens;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.gc.activity.ForumActivity;
import com.nd.commplatform.gc.widget.NdToolBar;
import com.nd.commplatform.request.MessageMainView;
import com.nd.commplatform.request.ToolBarItem;
import com.nd.commplatform.request.ToolBarLayout;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating toolbar, its items and its message badge. */
public class ToolBarTest extends AppCenterScreens {

	/**
	 * Null until bob's message send calls back.
	 */
	private Integer sent;

	@Test
	public void toolbarItemsOpenTheirScreensAndTheBadgeFollowsUnreadMessages() {
		server.addAccount("alice", "secret1");
		server.addAccount("bob", "secret2");
		final ExampleGame game = startGame();
		deviceHasAnId(game);
		waitForLogin(loginAs(game, "bob", "secret2"));
		// Bob sends one message, so alice logs in with one unread and a badge of "1".
		NdCommplatform.getInstance().ndSendFriendMsg(server.uinOf("alice"), "Hi Alice", game, new NdCallbackListener<String>() {
			public void callback(int code, String id) {
				sent = code;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sent != null;
			}
		});
		NdCommplatform.getInstance().ndLogout(0, game);
		waitForLogin(loginAs(game, "alice", "secret1"));

		NdToolBar bar = NdToolBar.create(game, 1);
		bar.show();
		final List<ToolBarItem> items = find(buttons(game), ToolBarItem.class, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the unread count to arrive.
				return badge(items.get(ToolBarLayout.ITEM_MESSAGE)).equals("1");
			}
		});

		click(items.get(ToolBarLayout.ITEM_FORUM));
		assertEquals(ForumActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		click(items.get(ToolBarLayout.ITEM_FEEDBACK));
		// Feedback opens the centre with intent_view 5004, the app centre with 4.
		assertEquals(5004, shadowOf(game).getNextStartedActivity().getIntExtra("intent_view", 0));
		click(items.get(ToolBarLayout.ITEM_APP_CENTER));
		assertEquals(4, shadowOf(game).getNextStartedActivity().getIntExtra("intent_view", 0));
		// The message item opens the message page, where alice sees bob's message.
		click(items.get(ToolBarLayout.ITEM_MESSAGE));
		Activity centre = Robolectric.buildActivity(SNSControlCenterActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		waitForPage(centre, MessageMainView.class);
		pressBack(centre);

		bar.hide();
		bar.show();
		// The game is in front again: the system shows the toolbar's window (Robolectric leaves
		// windows of its own kind hidden, so the test tells the view).
		bar.dispatchWindowVisibilityChanged(View.VISIBLE);
		// Shown again after the message page, the badge is hidden.
		assertEquals("", badge(find(buttons(game), ToolBarItem.class, false).get(ToolBarLayout.ITEM_MESSAGE)));
		bar.recycle();
		// Recycling removes the toolbar's window, so buttons() gives a blank view without items.
		assertTrue(find(buttons(game), ToolBarItem.class, false).isEmpty());
		NdToolBar.clear();
	}

	@Test
	public void feedbackItemTappedWhileLoggedOutShowsTheStyledToast() {
		ExampleGame game = startGame();
		NdToolBar bar = NdToolBar.create(game, 1);
		bar.show();
		click(find(buttons(game), ToolBarItem.class, false).get(ToolBarLayout.ITEM_FEEDBACK));
		// Tapped while logged out, feedback only shows the feedbackNeedLogin toast.
		assertEquals(game.getString(R.string.feedbackNeedLogin), ShadowToast.getTextOfLatestToast());
		bar.recycle();
		NdToolBar.clear();
	}

	@Test
	public void aToolbarLeftShownAfterAConfirmedExitCanStillBeTapped() {
		ExampleGame game = startGame();
		NdToolBar bar = NdToolBar.create(game, 1);
		bar.show();
		// the player confirms the exit page, which clears the toolbars, but the game keeps its bar
		NdCommplatform.getInstance().ndExit(new NdPageCallbackListener.OnExitCompleteListener(game) {
			public void onComplete() {
			}
		});
		// Confirms the exit on the exit dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.exitActionButton).performClick();
		View button = bar.getChildAt(0);
		// A full down and up touch on the first button; the test passes when neither throws.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		bar.recycle();
	}

	/** The toolbar's button bar among the windows the game shows, or a blank view when none. */
	private static View buttons(Context game) {
		// Robolectric's window manager lists the views added as windows.
		ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
		for (View v : windows.getViews()) {
			if (v instanceof ToolBarLayout) {
				return v;
			}
		}
		// A blank view, not null, so finding items in it gives an empty list.
		return new View(game);
	}

	/** The badge's number, "" when it is hidden. */
	private static String badge(ToolBarItem item) {
		for (TextView t : find(item, TextView.class, false)) {
			// The badge is the text made only of digits; hidden, it reads "".
			if (t.getText().toString().matches("[0-9]+")) {
				return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
			}
		}
		return "";
	}

	/** Taps the item's icon, its first child. */
	private static void click(ToolBarItem item) {
		// The click goes to the icon, not to the item.
		item.getChildAt(0).performClick();
	}
}
