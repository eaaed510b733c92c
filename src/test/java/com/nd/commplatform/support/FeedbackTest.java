package com.nd.commplatform.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.FeedbackMenuList;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.gc.activity.ForumActivity;
import com.nd.commplatform.rank.RankTestBase;
import com.nd.commplatform.request.ServicePhoneContent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Feedback (pages 5004, 5005, 5006, 5007, 5003, 5002), customer service (602) and About (1119). */
public class FeedbackTest extends RankTestBase {

	private static String text(Activity screen, int id) {
		return ((TextView) await(screen, id)).getText().toString();
	}

	private static void tapItem(ListView list, int i) {
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/** Waits until the list with that id shows these texts of textId. */
	private static ListView awaitTexts(final Activity screen, final int listId, final int textId, final List<String> texts) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) screen.findViewById(listId);
				return list != null && rows(list, textId).equals(texts);
			}
		});
		return (ListView) screen.findViewById(listId);
	}

	private Activity openFeedback(ExampleGame game) {
		assertEquals(0, NdCommplatform.getInstance().ndUserFeedback(game));
		return openedScreen(game);
	}

	@Test
	public void sendsFeedbackReadsTheAnswerAndRatesIt() {
		String alice = server.addAccount("alice", "secret1");
		server.addFeedbackType("1", "Bug");
		server.addFeedbackType("2", "Payment");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		final Activity screen = openFeedback(game);

		await(screen, R.id.feedbackMenuList);
		screen.findViewById(R.id.right_button).performClick(); // My feedback (5007)
		await(screen, R.id.newFeedbackButton).performClick(); // the form (5003)
		waitFor(new Callable<Boolean>() { // the form's options (463) have loaded
			public Boolean call() {
				return "Bug".equals(text(screen, R.id.feedback_category_text));
			}
		});
		((EditText) screen.findViewById(R.id.feedback_contact_input)).setText("123-456-7890");
		((EditText) screen.findViewById(R.id.feedback_detail_input)).setText("The shop page does not open after the update.");
		screen.findViewById(R.id.feedback_submit_button).performClick();
		awaitTexts(screen, R.id.feedbackListView, R.id.feedbackItemStatus, Arrays.asList("Waiting for reply"));
		assertEquals("Feedback sent. Thank you.", ShadowToast.getTextOfLatestToast());
		assertEquals("The shop page does not open after the update.", server.latestFeedback(alice).get("Content"));
		assertEquals("1", server.latestFeedback(alice).get("Type"));

		server.answerFeedback(alice, "Please install version 1.2.");
		Result<FeedbackMenuList> menu = new Result<FeedbackMenuList>();
		NdCommplatform.getInstance().getFeedbackMenu(game, menu);
		assertTrue(menu.await().data.isHasNew());

		back(screen); // the menu (5004) learns of the answer
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "New reply".equals(((TextView) screen.findViewById(R.id.right_button)).getText().toString());
			}
		});
		screen.findViewById(R.id.right_button).performClick();
		ListView mine = awaitTexts(screen, R.id.feedbackListView, R.id.feedbackItemStatus, Arrays.asList("Replied"));
		tapItem(mine, 0); // the conversation (5002)
		awaitTexts(screen, R.id.feedbackHistoryList, R.id.feedbackHistoryContent,
				Arrays.asList("The shop page does not open after the update.", "Please install version 1.2."));
		screen.findViewById(R.id.feedbackTypeIconFirst).performClick(); // Solved
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Integer.valueOf(2).equals(server.latestFeedback(alice).get("Status"));
			}
		});
		assertEquals("0", server.latestFeedback(alice).get("Evaluate"));
	}

	@Test
	public void menuLeadsToQuestionsAndToTheForum() {
		server.addAccount("alice", "secret1");
		server.addFeedbackMenu("Forum", 0, "http://127.0.0.1:1/forum");
		server.addFeedbackMenu("Account questions", 1, "account");
		server.addFaq("account", "How do I change my password?", "Open the settings and tap Password.");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		Activity screen = openFeedback(game);

		ListView menu = awaitTexts(screen, R.id.feedbackMenuList, R.id.feedbackMenuItemName,
				Arrays.asList("Forum", "Account questions"));
		tapItem(menu, 1); // the questions of the menu entry (5005)
		ListView questions = awaitTexts(screen, R.id.menuListView, R.id.menuItemName,
				Arrays.asList("How do I change my password?"));
		assertEquals("Account questions", text(screen, R.id.title_text));
		tapItem(questions, 0); // the answer (5006)
		assertEquals("How do I change my password?", text(screen, R.id.faqTitle));
		assertEquals("Open the settings and tap Password.", text(screen, R.id.faqContent));

		back(screen);
		back(screen);
		menu = awaitTexts(screen, R.id.feedbackMenuList, R.id.feedbackMenuItemName, Arrays.asList("Forum", "Account questions"));
		tapItem(menu, 0);
		Intent forum = shadowOf(screen).getNextStartedActivity();
		assertEquals(ForumActivity.class.getName(), forum.getComponent().getClassName());
		assertEquals("http://127.0.0.1:1/forum", forum.getStringExtra(ForumActivity.EXTRA_URL));
	}

	@Test
	public void customerServiceAndAboutShowTheServersServiceInfo() {
		String alice = server.addAccount("alice", "secret1");
		server.setServicePhone(ExampleGame.APP_ID, "400-123-4567");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		assertEquals(0, NdCommplatform.getInstance().ndEnterUserSetting(0, game));
		final Activity screen = openedScreen(game);
		await(screen, R.id.about_item).performClick(); // About (1119)
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.about_merchant_text) != null
						&& "Example Game".equals(text(screen, R.id.about_merchant_text));
			}
		});

		ServicePhoneContent.openServicePhone(game); // customer service (602)
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.service_phone) != null
						&& "400-123-4567".equals(text(screen, R.id.service_phone));
			}
		});
		assertTrue(text(screen, R.id.service_merchant_text).endsWith("is provided by Example Game"));
		((EditText) screen.findViewById(R.id.name_input)).setText("My order 42 did not arrive.");
		screen.findViewById(R.id.right_button).performClick(); // Submit
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Submitted. We will contact you soon.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		Map<String, Object> sent = server.latestFeedback(alice);
		assertEquals(Arrays.asList("0", "My order 42 did not arrive."), Arrays.asList(sent.get("Type"), sent.get("Content")));
	}

	@Test
	public void checksThePhoneNumberAndKeepsTheConversationGoing() {
		final String alice = server.addAccount("alice", "secret1");
		server.addFeedbackType("1", "Bug");
		ExampleGame game = startGame();
		logOut(game);
		assertEquals(-11, NdCommplatform.getInstance().ndUserFeedback(game));
		logIn(game, "alice", "secret1");
		final Activity screen = openFeedback(game);
		await(screen, R.id.feedbackMenuList);
		screen.findViewById(R.id.right_button).performClick();
		await(screen, R.id.newFeedbackButton).performClick();
		waitFor(new Callable<Boolean>() { // the form's options (463) have loaded
			public Boolean call() {
				return "Bug".equals(text(screen, R.id.feedback_category_text));
			}
		});
		((EditText) screen.findViewById(R.id.feedback_detail_input)).setText("The game stops on level 3.");
		((EditText) screen.findViewById(R.id.feedback_contact_input)).setText("12345");
		screen.findViewById(R.id.feedback_submit_button).performClick();
		assertEquals("The phone number must have at least 10 digits.", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.feedback_contact_input)).setText("12345678901234567");
		screen.findViewById(R.id.feedback_submit_button).performClick();
		assertEquals("The phone number must have 10 to 16 digits.", ShadowToast.getTextOfLatestToast());
		assertNull(server.latestFeedback(alice));

		((EditText) screen.findViewById(R.id.feedback_contact_input)).setText("1234567890");
		screen.findViewById(R.id.feedback_submit_button).performClick();
		ListView mine = awaitTexts(screen, R.id.feedbackListView, R.id.feedbackItemStatus, Arrays.asList("Waiting for reply"));
		server.answerFeedback(alice, "Which device do you use?");
		tapItem(mine, 0);
		awaitTexts(screen, R.id.feedbackHistoryList, R.id.feedbackHistoryContent,
				Arrays.asList("The game stops on level 3.", "Which device do you use?"));
		((EditText) screen.findViewById(R.id.feedbackInput)).setText("A phone with Android 10.");
		screen.findViewById(R.id.feedbackSend).performClick(); // not rated: the conversation goes on
		awaitTexts(screen, R.id.feedbackHistoryList, R.id.feedbackHistoryContent,
				Arrays.asList("The game stops on level 3.", "Which device do you use?", "A phone with Android 10."));
		Map<String, Object> sent = server.latestFeedback(alice);
		assertEquals(Arrays.asList(0, "1"), Arrays.asList(sent.get("Status"), sent.get("Evaluate")));
		assertEquals(Arrays.asList("The game stops on level 3.", "Which device do you use?", "A phone with Android 10."),
				sent.get("Items"));
		assertTrue(screen.findViewById(R.id.feedbackInput).isShown());
	}

	@Test
	public void myFeedbackReloadedEmptyShowsNoRows() {
		String alice = server.addAccount("alice", "secret1");
		server.addFeedbackType("1", "Bug");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		final Activity screen = openFeedback(game);
		await(screen, R.id.feedbackMenuList);
		screen.findViewById(R.id.right_button).performClick();
		await(screen, R.id.newFeedbackButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Bug".equals(text(screen, R.id.feedback_category_text));
			}
		});
		((EditText) screen.findViewById(R.id.feedback_detail_input)).setText("The game stops on level 3.");
		((EditText) screen.findViewById(R.id.feedback_contact_input)).setText("1234567890");
		screen.findViewById(R.id.feedback_submit_button).performClick();
		final ListView mine = awaitTexts(screen, R.id.feedbackListView, R.id.feedbackItemStatus, Arrays.asList("Waiting for reply"));

		server.clearFeedback(alice);
		screen.findViewById(R.id.newFeedbackButton).performClick();
		back(screen); // the list (5007) reloads
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mine.getAdapter().getCount() == 0;
			}
		});
		assertEquals(Arrays.asList(), rows(mine, R.id.feedbackItemStatus));
	}

	@Test
	public void submittingWhenTheAppHasNoFeedbackCategoriesLeavesTheButtonEnabled() {
		String alice = server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		Activity screen = openFeedback(game);
		await(screen, R.id.feedbackMenuList);
		screen.findViewById(R.id.right_button).performClick();
		await(screen, R.id.newFeedbackButton).performClick();
		View submit = await(screen, R.id.feedback_submit_button); // the form (5003): no category to pick
		((EditText) screen.findViewById(R.id.feedback_contact_input)).setText("1234567890");
		((EditText) screen.findViewById(R.id.feedback_detail_input)).setText("The game stops on level 3.");
		submit.performClick();
		assertTrue(submit.isEnabled());
		assertNull(server.latestFeedback(alice));
	}
}
