package com.nd.commplatform.profile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.request.DynamicInfoByUserView;
import com.nd.commplatform.request.FriendAppListView;
import com.nd.commplatform.request.ProfileContent;
import com.nd.commplatform.request.ServiceClient;
import com.nd.commplatform.request.UserCenterContent;
import com.nd.commplatform.request.UserInfoContent;
import com.nd.commplatform.request.UserInfoContent2;
import com.nd.commplatform.request.UserInfoView;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Another player's space: own id, a friend (page 202 and its pages), a stranger (page 3009). */
public class UserSpaceTest extends ProfileTestBase {

	@Test
	public void opensTheSpaceOfMeAFriendAndAStranger() {
		NdCommplatform nd = NdCommplatform.getInstance();
		String alice = server.addAccount("alice", "secret1");
		String bob = server.addAccount("bob", "secret2");
		String carol = server.addAccount("carol", "secret3");
		server.setProfile(bob, "NickName", "Bobby", "Emotion", "on holiday", "Province", "310000", "City", "310104");
		server.setProfile(carol, "Emotion", "busy");
		server.makeFriends(alice, bob);
		loggedInAs("alice", "secret1");
		final String friend = bob;
		// A friend's space opens on page 202 and a stranger's on 3009, as carol's does below.
		// Bob's space must not open before the friend list is in.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ServiceClient.getInstance().isFriend(friend); // the friend list loaded after the login
			}
		});

		// Opening one's own id leads to the user centre, page 1.
		assertEquals(0, nd.ndEnterUserSpace(game, alice));
		final Activity centre = openedCentre(game);
		waitForPage(centre, UserCenterContent.class); // page 1

		// Later calls reuse the centre already open, so no new activity is built.
		assertEquals(0, nd.ndEnterUserSpace(game, bob));
		waitForPage(centre, ProfileContent.class); // page 202
		waitForText(centre, R.id.emotion_text, "on holiday");
		centre.findViewById(R.id.info_row).performClick();
		waitForPage(centre, UserInfoContent.class); // page 203
		waitForText(centre, R.id.nickname_text, "Bobby");
		// The region shows province and city names joined with no separator.
		assertEquals("ShanghaiXuhui", ((TextView) centre.findViewById(R.id.region_text)).getText().toString());
		centre.findViewById(R.id.left_button).performClick();
		waitForPage(centre, ProfileContent.class);
		centre.findViewById(R.id.app_row).performClick();
		waitForPage(centre, FriendAppListView.class); // page 111
		centre.findViewById(R.id.left_button).performClick();
		waitForPage(centre, ProfileContent.class);
		centre.findViewById(R.id.dynamic_button).performClick();
		waitForPage(centre, DynamicInfoByUserView.class); // page 121

		assertEquals(0, nd.ndEnterUserSpace(game, carol));
		waitForPage(centre, UserInfoView.class); // page 3009
		waitForText(centre, R.id.userCenterEmotion, "busy");
		centre.findViewById(R.id.userCenterHiddenPanel).performClick();
		waitForPage(centre, UserInfoContent2.class); // page 103
	}

	@Test
	public void aStrangersInfoPageShowsTheRegionAndTheBirthDateInTheirOwnFields() {
		String carol = server.addAccount("carol", "secret3");
		server.setProfile(carol, "NickName", "Carrie", "Emotion", "busy", "BornYear", "1990", "BornMonth", "3",
				"BornDay", "7", "Province", "310000", "City", "310104");
		loggedInAs("alice", "secret1");
		assertEquals(0, NdCommplatform.getInstance().ndEnterUserSpace(game, carol));
		Activity centre = openedCentre(game);
		waitForPage(centre, UserInfoView.class); // page 3009
		waitForText(centre, R.id.userCenterEmotion, "busy");
		centre.findViewById(R.id.userCenterHiddenPanel).performClick();
		waitForPage(centre, UserInfoContent2.class); // page 103
		waitForText(centre, R.id.userInfoNickname, "Carrie");
		assertEquals("ShanghaiXuhui", ((TextView) centre.findViewById(R.id.userInfoRegion)).getText().toString());
		// The birth date is shown as year-month-day with a zero-padded month, "03" for the stored
		// "3".
		assertEquals("1990-03-07", ((TextView) centre.findViewById(R.id.userInfoDetail)).getText().toString());
	}

	@Test
	public void needsALoginAndAPlayer() {
		final NdCommplatform nd = NdCommplatform.getInstance();
		game = startGame();
		nd.ndLogout(0, game);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !nd.isLogined();
			}
		});
		// While logged out the call returns -11 before the player id is looked at.
		assertEquals(-11, nd.ndEnterUserSpace(game, "1"));
		loggedInAs("dave", "secret4");
		// Logged in, a null player id gives -5.
		assertEquals(-5, nd.ndEnterUserSpace(game, null));
	}

	private static void waitForText(final Activity a, final int id, final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((TextView) a.findViewById(id)).getText().toString());
			}
		});
	}
}
