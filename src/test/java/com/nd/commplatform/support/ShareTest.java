package com.nd.commplatform.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.rank.RankTestBase;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing text and a picture to third-party platforms (page 118). */
public class ShareTest extends RankTestBase {

	private Activity share(ExampleGame game, String text, Bitmap picture) {
		NdCommplatform.getInstance().ndShareToThirdPlatform(game, text, picture);
		return openedScreen(game);
	}

	/** The page is ready once the platform rows (of the bound accounts or of the platforms) are built. */
	private static ViewGroup awaitRows(final Activity screen, final int containerId) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup rows = (ViewGroup) screen.findViewById(containerId);
				return rows != null && rows.getChildCount() > 0;
			}
		});
		return (ViewGroup) screen.findViewById(containerId);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.item_name)).getText().toString();
	}

	@Test
	public void postsTextAndPictureToTheBoundPlatform() {
		final String alice = server.addAccount("alice", "secret1");
		server.addThirdPlatform("1", "Microblog", 1);
		// Platform 1 is bound to alice, so its row appears among the bound accounts, already
		// checked.
		server.bindThirdPartyAccount(alice, 1, "alice_blog");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		// An 8x6 picture, so the sent size can be checked.
		Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		final Activity screen = share(game, "I reached level 5!", picture);

		View row = awaitRows(screen, R.id.bound_container).getChildAt(0);
		assertEquals("Share to Microblog", name(row));
		assertTrue(((CheckBox) row.findViewById(R.id.item_check)).isChecked());
		assertEquals("I reached level 5!", ((EditText) screen.findViewById(R.id.share_content)).getText().toString());
		// The picture is shown only when one is passed.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.photo_image).getVisibility());
		screen.findViewById(R.id.right_button).performClick(); // Share
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !server.postsOf(alice).isEmpty();
			}
		});
		List<String[]> posts = server.postsOf(alice);
		assertEquals(1, posts.size());
		// Each post holds the platform id, the text and the picture.
		assertEquals("1", posts.get(0)[0]);
		assertEquals("I reached level 5!", posts.get(0)[1]);
		// The picture arrives Base64-encoded; only its size is checked after decoding.
		byte[] png = Base64.decode(posts.get(0)[2], Base64.DEFAULT);
		Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(8, sent.getWidth());
		assertEquals(6, sent.getHeight());

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog follow = ShadowAlertDialog.getLatestAlertDialog();
		// After posting, the page offers to follow the app, named in the message.
		assertEquals("Shared. Follow " + NdCommplatform.getInstance().getAppName() + " to get the latest news?",
				shadowOf(follow).getMessage().toString());
		follow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Followed.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void withNoAccountBoundLeadsToTheBindPage() {
		server.addAccount("bob", "secret2");
		server.addThirdPlatform("1", "Microblog", 1);
		server.addThirdPlatform("3", "Photo wall", 2);
		ExampleGame game = startGame();
		logIn(game, "bob", "secret2");
		final Activity screen = share(game, "I reached level 5!", null);

		ViewGroup platforms = awaitRows(screen, R.id.platform_container);
		assertEquals("Share to Microblog", name(platforms.getChildAt(0)));
		// Child 1 is the divider, so the second platform is child 2.
		assertEquals("Share to Photo wall", name(platforms.getChildAt(2))); // a divider between the rows
		// With no account bound the share button is hidden.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.right_button).getVisibility()); // nothing to share to
		platforms.getChildAt(0).performClick();
		// Tapping an unbound platform opens its bind form.
		await(screen, R.id.account_input); // the account form of page 1116
		assertEquals("Bind Microblog account", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void refusesEmptyAndTooLongTexts() {
		String alice = server.addAccount("alice", "secret1");
		server.addThirdPlatform("1", "Microblog", 1);
		server.bindThirdPartyAccount(alice, 1, "alice_blog");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		// A single space counts as empty.
		Activity screen = share(game, " ", null);
		awaitRows(screen, R.id.bound_container);
		screen.findViewById(R.id.right_button).performClick();
		assertEquals("Please enter something to share.", ShadowToast.getTextOfLatestToast());
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 290; i++) {
			// 290 letters make 145 characters, 5 over the limit of 140.
			text.append('a'); // two Latin letters count as one character: 145 of at most 140
		}
		((EditText) screen.findViewById(R.id.share_content)).setText(text);
		screen.findViewById(R.id.right_button).performClick();
		assertEquals("The text is 5 characters too long.", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt posts anything.
		assertTrue(server.postsOf(alice).isEmpty());
	}
}
