package com.nd.commplatform.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.friend.SocialTest;
import com.nd.commplatform.request.ServiceClient;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SendMessageTest extends SocialTest {

	/** The game sends a message, and the player writes two from the compose screens. */
	@Test
	public void messagesReachTheOtherPlayer() {
		final String alice = server.addAccount("alice", "secret1");
		final String bob = server.addAccount("bob", "secret2");
		server.makeFriends(alice, bob);
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");

		Result<String> sent = new Result<String>();
		NdCommplatform.getInstance().ndSendFriendMsg(bob, "Hello bob", game, sent);
		assertEquals(0, sent.await().code.intValue());
		assertEquals(Arrays.asList(alice + ": Hello bob"), server.getMessages(bob));

		NdCommplatform.getInstance().ndEnterSysMessage(game);
		Activity window = openedWindow(game);
		window.findViewById(R.id.optionOne).performClick();
		window.findViewById(R.id.okButton).performClick();
		waitForView(window, R.id.receiverPicker).performClick();
		tapRow(waitForText(window, "bob"));
		waitForText(window, "bob");
		((EditText) window.findViewById(R.id.messageContent)).setText("From the compose page");
		window.findViewById(R.id.right_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Message sent.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(server.getMessages(bob).contains(alice + ": From the compose page"));

		NdCommplatform.getInstance().ndEnterUserSpace(game, bob);
		waitForTitle(window, "bob");
		window.findViewById(R.id.right_button).performClick();
		((EditText) waitForView(window, R.id.inputField)).setText("From the profile");
		window.findViewById(R.id.right_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getMessages(bob).contains(alice + ": From the profile");
			}
		});
	}

	/** A message to a player the server does not know answers the server's code (411002, mapped); none is kept. */
	@Test
	public void messageToAnUnknownPlayerFails() {
		server.addAccount("alice", "secret1");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		Result<String> sent = new Result<String>();
		NdCommplatform.getInstance().ndSendFriendMsg("999999", "Hello", game, sent);
		assertEquals(-15001, sent.await().code.intValue());
		assertTrue(server.getMessages("999999").isEmpty());
	}

	/** A friend added while the compose page's friend picker is open shows up in it. */
	@Test
	public void theFriendPickerShowsAFriendAddedWhileItIsOpen() {
		final String alice = server.addAccount("alice", "secret1");
		final String bob = server.addAccount("bob", "secret2");
		final String carol = server.addAccount("carol", "secret3");
		server.makeFriends(alice, bob);
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		NdCommplatform.getInstance().ndEnterSysMessage(game);
		Activity window = openedWindow(game);
		window.findViewById(R.id.optionOne).performClick();
		window.findViewById(R.id.okButton).performClick();
		waitForView(window, R.id.receiverPicker).performClick();
		waitForText(window, "bob");
		Result<Object> added = new Result<Object>();
		ServiceClient.getInstance().requestAddFriend(carol, "", game, added);
		assertEquals(0, added.await().code.intValue());
		tapRow(waitForText(window, "carol"));
		assertEquals("carol", ((EditText) waitForView(window, R.id.receiverName)).getText().toString());
	}

	/** From a game thread without a Looper the game is told -1, and then no message may go out. */
	@Test
	public void aMessageFromAThreadWithoutALooperIsNotSent() throws Exception {
		final String alice = server.addAccount("alice", "secret1");
		final String bob = server.addAccount("bob", "secret2");
		server.makeFriends(alice, bob);
		final ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		final Result<String> sent = new Result<String>();
		Thread thread = new Thread(() -> NdCommplatform.getInstance().ndSendFriendMsg(bob, "Hello bob", game, sent));
		thread.start();
		thread.join();
		assertEquals(-1, sent.code.intValue());
		idle(1000);
		assertTrue(server.getMessages(bob).isEmpty());
	}
}
