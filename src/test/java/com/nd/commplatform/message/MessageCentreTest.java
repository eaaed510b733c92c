package com.nd.commplatform.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.friend.SocialTest;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MessageCentreTest extends SocialTest {

	/**
	 * The messages tab shows the unread count; the conversation list leads to the
	 * conversation, where the player replies.
	 */
	@Test
	public void conversationIsReadAndAnswered() {
		final String alice = server.addAccount("alice", "secret1");
		final String bob = server.addAccount("bob", "secret2");
		server.makeFriends(alice, bob);
		ExampleGame game = startGame();
		// Bob sends two messages, so alice has two unread when she logs in.
		logIn(game, "bob", "secret2");
		for (String text : new String[] { "Hi alice", "Are you there?" }) {
			Result<String> sent = new Result<String>();
			NdCommplatform.getInstance().ndSendFriendMsg(alice, text, game, sent);
			assertEquals(0, sent.await().code.intValue());
		}
		logOut(game);
		logIn(game, "alice", "secret1");

		NdCommplatform.getInstance().ndEnterPlatform(0, game);
		final Activity window = openedWindow(game);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView badge = (TextView) window.findViewById(R.id.tabThirdBadge);
				return badge.getVisibility() == View.VISIBLE && "2".contentEquals(badge.getText());
			}
		});
		window.findViewById(R.id.tabThird).performClick();
		assertNotNull(waitForText(window, "Are you there?"));
		// Opening the tab hides the badge as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, window.findViewById(R.id.tabThirdBadge).getVisibility());

		tapRow(waitForText(window, "bob"));
		waitForText(window, "Hi alice");
		((EditText) window.findViewById(R.id.message_input)).setText("Yes");
		window.findViewById(R.id.send_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView reply = findText(window.findViewById(R.id.message_list), "Yes");
				// Only the view with the recordDetail id counts, not any view in the list holding
				// "Yes".
				return reply != null && reply.getId() == R.id.recordDetail;
			}
		});
		// The server stores each message as "sender uin: text". Bob has received nothing else, so
		// the reply is at index 0.
		assertEquals(alice + ": Yes", server.getMessages(bob).get(0));
	}
}
