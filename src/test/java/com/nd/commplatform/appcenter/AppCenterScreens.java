package com.nd.commplatform.appcenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.nd.commplatform.PlatformTest;

/** Helpers for the screen tests: finding views of a class and waiting for a page. */
public abstract class AppCenterScreens extends PlatformTest {

	/** Gives the device an Android id, which the library sends as the device id. */
	public static void deviceHasAnId(Context context) {
		// A fixed value, so every run sends the same device id.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
	}

	/** The views of this class the player sees on the screen. */
	public static <T extends View> List<T> find(Activity activity, Class<T> type) {
		// Only views under this window's decor view are searched, so views in a dialog's own
		// window are not found.
		return find(activity.getWindow().getDecorView(), type, true);
	}

	/** The views of this class under root; shownOnly leaves out those not shown. */
	public static <T extends View> List<T> find(View root, Class<T> type, boolean shownOnly) {
		List<T> found = new ArrayList<T>();
		// isShown is false when any ancestor is hidden, so shownOnly also drops views under a
		// hidden parent.
		if (type.isInstance(root) && (root.isShown() || !shownOnly)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type, shownOnly));
			}
		}
		return found;
	}

	/** Presses a dialog button; the dialog handles the press on the main looper. */
	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Running the queued main-looper work lets the dialog's handler finish before this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a start of the service of this class and returns its intent. */
	public static Intent startedService(final Context context, final Class<?> service) {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Every queued start is taken off the queue, including those of other services,
				// and the last match wins.
				for (Intent i = shadowOf((ContextWrapper) context).getNextStartedService(); i != null;
						i = shadowOf((ContextWrapper) context).getNextStartedService()) {
					if (service.getName().equals(i.getComponent().getClassName())) {
						found[0] = i;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The player presses back on the screen. */
	public static void pressBack(Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the login screen loginAs used has closed. */
	public static void waitForLogin(final Activity login) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the closing is checked, not the login result.
				return login.isFinishing();
			}
		});
	}

	/**
	 * Waits until a shown view of the page's class is on the activity's screen.
	 */
	public static void waitForPage(final Activity activity, final Class<? extends View> page) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !find(activity, page).isEmpty();
			}
		});
	}
}
