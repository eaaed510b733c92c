package com.nd.commplatform.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.friend.SocialTest;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SystemMessageTest extends SocialTest {

	/**
	 * The system tab; a plain message opens its detail (page 125), one with tags its
	 * actions (page 126): a player's page, a game's page, and a reply the server sends.
	 */
	@Test
	public void systemMessagesOpenTheirPagesAndActions() {
		String alice = server.addAccount("alice", "secret1");
		final String bob = server.addAccount("bob", "secret2");
		server.makeFriends(alice, bob);
		server.addSystemMessage(alice, ExampleGame.APP_ID, "Platform", "Welcome", "Welcome to the platform");
		// The rows show only the labels between "]" and "[/]". [1|uin] becomes "View bob", [2|app]
		// "Open Example Game", and [103|uin|text] "Say thanks", which sends the text to that
		// player.
		server.addSystemMessage(alice, ExampleGame.APP_ID, "Platform", "Gift", "[1|" + bob + "]bob[/] sent you a gift in [2|"
				+ ExampleGame.APP_ID + "]Example Game[/]. [103|" + bob + "|Thank you!]Say thanks[/]");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		assertEquals(0, NdCommplatform.getInstance().ndEnterSysMessage(game));
		Activity window = openedWindow(game);

		tapRow(waitForText(window, "Welcome to the platform"));
		waitForView(window, R.id.message_title);
		// A plain message has no action buttons.
		assertEquals(null, window.findViewById(R.id.message_button_container));
		window.findViewById(R.id.left_button).performClick();

		String gift = "bob sent you a gift in Example Game. Say thanks";
		tapRow(waitForText(window, gift));
		// Opens bob's page, the same one the friend centre shows, with its delete button.
		waitForText(window, "View bob").performClick();
		waitForTitle(window, "bob");
		assertNotNull(waitForView(window, R.id.delete_button));
		window.findViewById(R.id.left_button).performClick();
		// The game's action opens a web page.
		waitForText(window, "Open Example Game").performClick();
		waitForView(window, R.id.webview_container);
		window.findViewById(R.id.left_button).performClick();

		// The reply action sends the tag's text from alice, so bob must get "alice's uin: Thank
		// you!".
		waitForText(window, "Say thanks").performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getMessages(bob).size() == 1;
			}
		});
		assertEquals(server.uinOf("alice") + ": Thank you!", server.getMessages(bob).get(0));
		// After the send the list is shown again, and the row now ends in "Message sent" in place
		// of the action label.
		waitForView(window, R.id.modeGroup);
		tapRow(waitForText(window, gift));
		waitForText(window, "bob sent you a gift in Example Game. Message sent");
	}

	/** A recharge asked in a message is refused while the balance is too low, and paid after. */
	@Test
	public void rechargeFromAMessageNeedsTheBalance() {
		final String alice = server.addAccount("alice", "secret1");
		final String bob = server.addAccount("bob", "secret2");
		// [102|uin|5] asks alice to recharge bob with 5 coins.
		server.addSystemMessage(alice, ExampleGame.APP_ID, "Platform", "Recharge", "[1|" + bob + "]bob[/] asks for 5 coins. [102|"
				+ bob + "|5]Recharge bob[/]");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		NdCommplatform.getInstance().ndEnterSysMessage(game);
		final Activity window = openedWindow(game);
		tapRow(waitForText(window, "bob asks for 5 coins. Recharge bob"));
		waitForText(window, "Recharge bob").performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Your balance is too low".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// A refused recharge moves nothing.
		assertEquals(0.0, server.getBalance(bob), 0);

		// The balance is credited while the page stays open; the second tap then succeeds without
		// reopening it.
		server.credit(alice, 10);
		waitForText(window, "Recharge bob").performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getBalance(bob) == 5;
			}
		});
		// 10 credited minus 5 paid leaves alice 5.
		assertEquals(5.0, server.getBalance(alice), 0);
		waitForView(window, R.id.modeGroup);
		tapRow(waitForText(window, "bob asks for 5 coins. Recharge bob"));
		// Once paid, the row shows "Paid: bob" in place of the action.
		waitForText(window, "Paid: bob");
	}
}
