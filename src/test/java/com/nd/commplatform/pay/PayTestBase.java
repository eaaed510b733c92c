package com.nd.commplatform.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.PlatformTest;
import com.nd.commplatform.activity.SNSControlCenterActivity;
import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.request.ActivityRouter;
import com.nd.commplatform.request.PayAfterRechargeState;
import com.nd.commplatform.request.VirtualPayState;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Base of the payment and shop tests: a logged-in player, the platform screens and their web pages. */
@Config(shadows = BrowserWebView.class)
public abstract class PayTestBase extends PlatformTest {

	protected ExampleGame game;
	protected String uin;
	/** What the game's OnPayProcessListener heard (null until then). */
	protected Integer payResult;

	@Before
	public void forgetEarlierPayments() {
		// the library keeps these in static fields, shared by the tests of one class
		ActivityRouter.setHost(null);
		VirtualPayState.reset();
		PayAfterRechargeState.reset();
	}

	/** Starts the game and logs the player in through the login screen (a new account unless one was made). */
	protected ExampleGame playerLoggedIn(String name) {
		// An existing account is reused, so a player logged in a second time keeps the uin and
		// coins; every account has password "secret1".
		uin = server.uinOf(name) != null ? server.uinOf(name) : server.addAccount(name, "secret1");
		game = startGame();
		logIn(game, name, "secret1");
		return game;
	}

	/** What the last listener() heard: the code (null until it was called back) and the data. */
	protected final Object[] answer = new Object[2];

	/** A listener that keeps what it hears in answer. */
	protected <T> NdCallbackListener<T> listener() {
		// Only the code is cleared: answer() waits on it, so an earlier answer is not taken for
		// this one.
		answer[0] = null;
		return new NdCallbackListener<T>() {
			public void callback(int code, T result) {
				// The data is written before the code, so it is in place once answer() sees a
				// code.
				answer[1] = result;
				answer[0] = code;
			}
		};
	}

	/** Waits for the call back of the last listener() and returns its data. */
	@SuppressWarnings("unchecked")
	protected <T> T answer() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answer[0] != null;
			}
		});
		// Unchecked: a wrong T fails with ClassCastException where the caller stores the result.
		return (T) answer[1];
	}

	protected NdMiscCallbackListener.OnPayProcessListener payListener() {
		// Cleared so waits on payResult see only this payment's result.
		payResult = null;
		return new NdMiscCallbackListener.OnPayProcessListener() {
			public void finishPayProcess(int code) {
				payResult = code;
			}
		};
	}

	/**
	 * Every order is for "sword" with the same name and description; price is per item, e.g. 2.5 x
	 * 2 = 5.00.
	 */
	protected static NdBuyInfo order(String serial, double price, int count) {
		NdBuyInfo buy = new NdBuyInfo();
		buy.setSerial(serial);
		buy.setProductId("sword");
		buy.setProductName("Sword");
		buy.setProductPrice(price);
		buy.setCount(count);
		buy.setPayDescription("for the test");
		return buy;
	}

	/** The platform screen the game's last call started, once started. */
	protected Activity platformScreen() {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity takes the intent off the queue, so each call gets the
				// next screen.
				next[0] = shadowOf(game).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return Robolectric.buildActivity(SNSControlCenterActivity.class, next[0]).setup().get();
	}

	/** Waits until the screen shows a view with that id, and returns it. */
	protected static View shown(final Activity screen, final int id) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = screen.findViewById(id);
				return v != null && v.isShown();
			}
		});
		// Looked up again, as the wait only returned true or false.
		return screen.findViewById(id);
	}

	/** The web view the screen shows, once its page came. */
	protected static WebView webPage(final Activity screen) {
		final WebView[] found = new WebView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = find(screen.getWindow().getDecorView(), WebView.class);
				// Waits for the page body as well, so tests can read page and pageUrl at once.
				return found[0] != null && browser(found[0]).page != null;
			}
		});
		return found[0];
	}

	protected static BrowserWebView browser(WebView view) {
		// Works only because @Config installs BrowserWebView as WebView's shadow.
		return (BrowserWebView) Shadow.extract(view);
	}

	/** Waits until the screen shows a text view (or button) with that text, and returns it. */
	protected static TextView withText(final Activity screen, final String text) {
		final TextView[] found = new TextView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = withText(screen.getWindow().getDecorView(), text);
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static TextView withText(View root, String text) {
		// Only a shown view whose whole text equals the text matches; the search is depth-first in
		// child order.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** Taps the list row that shows the view (the row is the view's nearest clickable ancestor). */
	protected static void tapRow(View shown) {
		View row = shown;
		// Climbs parents until one has a click listener; the view must sit under such an ancestor.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
	}

	protected static <T extends View> T find(View root, Class<T> type) {
		// A hidden view never matches; the first shown one depth-first does, else null.
		if (type.isInstance(root) && root.isShown()) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}
}
