package com.nd.commplatform.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NdSetEnum;
import com.nd.commplatform.request.PrivacySettingsPage;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The add-friend permission and the pay password on page 1110, saved and read back. */
public class PrivacySettingsTest extends ProfileTestBase {

	@Test
	public void savesAndReadsBackThePermissions() {
		loggedInAs("alice", "secret1");
		Activity centre = openSettings();
		// The check shows only after the saved settings load. Reading the toggle earlier could see
		// its initial state.
		waitForVisible(centre, R.id.allow_all_check);
		assertFalse(((CheckBox) centre.findViewById(R.id.pay_password_toggle)).isChecked());

		// Each change saves at once and shows its own toast before the next change is made.
		centre.findViewById(R.id.deny_row).performClick();
		waitForToast(centre, R.string.settings_saved);
		centre.findViewById(R.id.pay_password_toggle).performClick();
		waitForToast(centre, R.string.settings_saved);
		centre.finish();

		centre = openSettings();
		waitForVisible(centre, R.id.deny_check);
		// Only the chosen option's check is visible.
		assertEquals(View.GONE, centre.findViewById(R.id.allow_all_check).getVisibility());
		assertTrue(((CheckBox) centre.findViewById(R.id.pay_password_toggle)).isChecked());
	}

	@Test
	public void turningThePayPasswordOffNeedsItFromTheSessionsStart() {
		// A password is only entered when turning the toggle off; switching it on asks for none.
		loggedInAs("bob", "secret2"); // no balance request tells yet that the account has a password
		Activity centre = openSettings();
		waitForVisible(centre, R.id.allow_all_check);
		CheckBox toggle = (CheckBox) centre.findViewById(R.id.pay_password_toggle);
		toggle.performClick();
		waitForToast(centre, R.string.settings_saved);
		assertTrue(toggle.isChecked());

		toggle.performClick();
		enterPassword("");
		// The empty entry is refused with a toast, read right after the click.
		assertEquals(centre.getString(R.string.verify_pay_password_empty), ShadowToast.getTextOfLatestToast());
		toggle.performClick();
		enterPassword("wrong1");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Wrong pay password".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// A wrong password leaves the toggle on.
		assertTrue(toggle.isChecked());
		toggle.performClick();
		enterPassword("secret2"); // the login password, unchanged
		waitForToast(centre, R.string.settings_saved);
		assertFalse(toggle.isChecked());
		centre.finish();
		centre = openSettings();
		waitForVisible(centre, R.id.allow_all_check);
		assertFalse(((CheckBox) centre.findViewById(R.id.pay_password_toggle)).isChecked());
	}

	private static void enterPassword(String password) {
		// Clears older toasts so the checks after this entry see only what the entry caused.
		ShadowToast.reset();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password_dialog_input)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the handling of the positive button before the caller checks toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Activity openSettings() {
		assertEquals(0, NdCommplatform.getInstance().ndEnterSetting(NdSetEnum.SET_PERMISSIONS, game));
		Activity centre = openedCentre(game);
		waitForPage(centre, PrivacySettingsPage.class); // page 1110
		return centre;
	}

	static void waitForVisible(final Activity a, final int id) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Visibility serves as the sign that the saved settings have loaded.
				return a.findViewById(id).getVisibility() == View.VISIBLE;
			}
		});
	}

	static void waitForToast(final Activity a, final int text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Cleared so that a following wait for the same text, as for the two saves in a row, needs
		// a new toast.
		ShadowToast.reset();
	}
}
