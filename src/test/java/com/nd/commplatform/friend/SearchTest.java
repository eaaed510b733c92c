package com.nd.commplatform.friend;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.example.ExampleGame;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchTest extends SocialTest {

	/** From the friend list, search by nick name, by sex and area, and the recent strangers. */
	@Test
	public void playersAreFoundByNameAndByFilter() {
		server.addAccount("alice", "secret1");
		String bob = server.addAccount("bob", "secret2");
		String carol = server.addAccount("carol", "secret3");
		String erin = server.addAccount("erin", "secret5");
		// Bob and carol share Province and City, and erin does not. Carol and erin share Sex, and
		// bob does not.
		server.setProfile(bob, "Sex", "1", "BornYear", "1990", "Province", "110000", "City", "110101");
		server.setProfile(carol, "Sex", "2", "BornYear", "1995", "Province", "110000", "City", "110101");
		server.setProfile(erin, "Sex", "2", "BornYear", "1995", "Province", "310000", "City", "310101");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		NdCommplatform.getInstance().ndEnterFriendCenter(0, game);
		Activity window = openedWindow(game);
		// On the friend centre, right_button opens the search categories.
		window.findViewById(R.id.right_button).performClick();

		waitForView(window, R.id.NdSearchCategory_Item3).performClick();
		((EditText) waitForView(window, R.id.cp)).setText("bo");
		window.findViewById(R.id.right_button).performClick();
		waitForText(window, "bob");
		assertNull(findText(window.getWindow().getDecorView(), "carol"));

		window.findViewById(R.id.left_button).performClick();
		waitForView(window, R.id.NdSearchCategory_Item4).performClick();
		waitForView(window, R.id.NdAdvanceSearch_Sex).performClick();
		// Picks the sex carol has and bob has not.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		window.findViewById(R.id.NdAdvanceSearch_Area).performClick();
		// The first pick is the province and the second the city; the label then joins both names.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForText(window, "BeijingDongcheng");
		window.findViewById(R.id.right_button).performClick();
		waitForText(window, "carol");
		assertNull(findText(window.getWindow().getDecorView(), "bob"));
		assertNull(findText(window.getWindow().getDecorView(), "erin"));

		// Two steps back reach the category list.
		window.findViewById(R.id.left_button).performClick();
		window.findViewById(R.id.left_button).performClick();
		// All three other accounts must be listed here, although erin was found by neither search.
		waitForView(window, R.id.NdSearchCategory_Item1).performClick();
		waitForText(window, "bob");
		waitForText(window, "carol");
		waitForText(window, "erin");
	}
}
