package com.nd.commplatform.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NdSetEnum;
import com.nd.commplatform.request.EmotionEditView;
import com.nd.commplatform.request.PersonalInfoContent;
import com.nd.commplatform.request.UserCenterContent;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The player edits the profile on page 1108 and the mood on page 102. */
public class EditProfileTest extends ProfileTestBase {

	/**
	 * An Integer, so a listener that never ran leaves null and the unboxing at the end throws
	 * instead of comparing a default 0.
	 */
	private Integer changed;

	@Test
	public void editsTheProfileAndTheGameHearsOfIt() {
		NdCommplatform nd = NdCommplatform.getInstance();
		// The profile is given as key/value pairs. Sex "2" shows below as "Female".
		loggedInAs("alice", "secret1", "NickName", "Ally", "Sex", "2", "BornYear", "1990", "BornMonth", "3",
				"BornDay", "7", "Province", "110000", "City", "110101");
		nd.setOnUserInfoChangeListener(new NdMiscCallbackListener.OnUserInfoChangeListener() {
			public void onUserInfoChanged(int infoType) {
				changed = infoType;
			}
		});

		assertEquals(0, nd.ndEnterSetting(NdSetEnum.SET_PERSON_INFO, game));
		final Activity centre = openedCentre(game);
		waitForPage(centre, PersonalInfoContent.class); // page 1108
		final EditText nick = (EditText) centre.findViewById(R.id.nickNameEdit);
		// The form is filled after the profile arrives, so the fields are read only once the nick
		// name shows.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Ally".equals(nick.getText().toString());
			}
		});
		assertEquals("Female", text(centre, R.id.sexText));
		assertEquals("1990-03-07", text(centre, R.id.birthdayText));
		assertEquals("BeijingDongcheng", text(centre, R.id.areaText));

		centre.findViewById(R.id.avatarContainer).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.action_option1).performClick();
		// idle() runs only tasks due now. idleFor also runs work posted up to 100 ms ahead, before
		// the picker's Intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ShadowActivity.IntentForResult picker = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		shadowOf(centre).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888)));
		waitForToast(centre, R.string.avatarUploaded);
		// After the upload the stored check sum is no longer the all-f value.
		assertNotEquals("ffffffffffffffffffffffffffffffff", server.profileOf(uin).get("CheckSum"));

		nick.setText("");
		centre.findViewById(R.id.right_button).performClick();
		assertEquals(centre.getString(R.string.nickNameRequired), ShadowToast.getTextOfLatestToast());
		nick.setText("Alicia");
		centre.findViewById(R.id.sexText).performClick();
		// Item 0 is stored as Sex "1", as asserted after the save.
		pick(0);
		centre.findViewById(R.id.birthdayText).performClick();
		// The year list runs down from the current year, so index (current year − 1991) picks
		// 1991.
		pick(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1991);
		// Month and day indexes start at 0: 1 is February and 14 is the 15th, giving "1991-02-15".
		pick(1);
		pick(14);
		assertEquals("1991-02-15", text(centre, R.id.birthdayText));
		centre.findViewById(R.id.areaText).performClick();
		pick(2);
		pick(1);
		assertEquals("FujianXiamen", text(centre, R.id.areaText));
		centre.findViewById(R.id.right_button).performClick();
		waitForToast(centre, R.string.profileSaved);
		Map<String, Object> held = server.profileOf(uin);
		assertEquals("Alicia", held.get("NickName"));
		assertEquals("1", held.get("Sex"));
		assertEquals("1991", held.get("BornYear"));
		// Month and day are saved as two digits, "02", while the profile may hold "3".
		assertEquals("02", held.get("BornMonth"));
		assertEquals("15", held.get("BornDay"));
		assertEquals("350000", held.get("Province"));
		assertEquals("350200", held.get("City"));

		// The listener is checked only after the centre finishes. USER_ALL is expected then, not
		// at the save toast.
		centre.finish();
		assertEquals(NdMiscCallbackListener.OnUserInfoChangeListener.USER_ALL, (int) changed);
	}

	@Test
	public void editsTheMoodFromTheUserCentre() {
		loggedInAs("bob", "secret2", "Emotion", "sleepy");
		assertEquals(0, NdCommplatform.getInstance().ndEnterPlatform(0, game));
		final Activity centre = openedCentre(game);
		// The mood row shows once the profile has loaded, hence the wait for "sleepy" before
		// clicking.
		waitForPage(centre, UserCenterContent.class); // page 1
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "sleepy".equals(text(centre, R.id.loggedInEmotion));
			}
		});
		centre.findViewById(R.id.loggedInAccount).performClick();
		waitForPage(centre, EmotionEditView.class); // page 102
		EditText mood = (EditText) centre.findViewById(R.id.emotionInput);
		assertEquals("sleepy", mood.getText().toString());
		mood.setText("wide awake");
		centre.findViewById(R.id.right_button).performClick();
		waitForToast(centre, R.string.emotionUpdated);
		assertEquals("wide awake", server.profileOf(uin).get("Emotion"));
		// After the save toast the centre goes back to page 1, which shows the new mood.
		waitForPage(centre, UserCenterContent.class);
		assertEquals("wide awake", text(centre, R.id.loggedInEmotion));
	}

	private static void waitForToast(final Activity a, final int text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks an item of the choice dialog shown last. */
	private static void pick(int item) {
		// Acts on the latest dialog, so each pick must follow the click or pick that opened it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		// Runs the item's handling, which may open the next choice dialog that the following pick
		// uses.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
