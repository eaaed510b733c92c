package com.nd.commplatform.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.request.ActivityRouter;
import com.nd.commplatform.request.ContentParams;
import com.nd.commplatform.request.ServiceClient;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The player asks a friend to pay an order (pages 1206, 1207); the friend pays it from a system message. */
public class PayForAnotherTest extends PayTestBase {

	@Test
	public void aFriendPaysTheOrder() {
		String friend = server.addAccount("friend", "secret1");
		String asker = server.addAccount("asker", "secret1");
		Activity messages = friendOpensTheRequest(friend, asker);
		withText(messages, "Pay").performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.isOrderPaid("asked-1");
			}
		});
		assertEquals(4.0, server.getBalance(friend), 0.001);
		assertEquals(0.0, server.getBalance(asker), 0.001);
	}

	/** The friend opens the order's pay page (tag 4): it shows the order, or the network error once the server is gone. */
	@Test
	public void theOrdersPayPageShowsTheOrderOrTheNetworkError() {
		String friend = server.addAccount("friend", "secret1");
		String asker = server.addAccount("asker", "secret1");
		final Activity messages = friendOpensTheRequest(friend, asker);
		withText(messages, "Open the pay page").performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				WebView page = find(messages.getWindow().getDecorView(), WebView.class);
				return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null;
			}
		});
		WebView page = find(messages.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Order asked-1: 2 x Sword, 6.00, not paid"));

		messages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		server.stop();
		withText(messages, "Open the pay page").performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View error = messages.findViewById(R.id.ERRORTEXT1);
				return error != null && error.isShown();
			}
		});
		assertEquals("Network error. Please check your connection.",
				((TextView) messages.findViewById(R.id.ERRORTEXT1)).getText().toString());
	}

	/** asker asks friend to pay order asked-1; friend, with 10 on his balance, opens that system message. */
	private Activity friendOpensTheRequest(String friend, String asker) {
		server.makeFriends(asker, friend);
		playerLoggedIn("asker");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ServiceClient.getInstance().getFriendList().size() == 1;
			}
		});
		// too little balance: the recharge-first page
		NdCommplatform.getInstance().ndUniPay(order("asked-1", 3, 2), game, payListener());
		final Activity screen = platformScreen();
		webPage(screen);
		// the player asks a friend instead. No screen of the library opens page 1206; its opener
		// would do this: the order goes with callback 5002.
		ContentParams params = new ContentParams(5002);
		params.putExtra("productInfo", order("asked-1", 3, 2));
		ActivityRouter.popCategory(1206, params);
		final ListView friends = (ListView) shown(screen, R.id.friend_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return friends.getChildCount() == 1;
			}
		});
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		screen.findViewById(R.id.right_button).performClick();
		((EditText) shown(screen, R.id.message_input)).setText("Please pay my sword");
		screen.findViewById(R.id.right_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals("Request sent.", ShadowToast.getTextOfLatestToast());
		assertEquals(-4004, payResult.intValue());
		assertFalse(server.isOrderPaid("asked-1"));

		// the friend pays it from the system message
		server.credit(friend, 10);
		NdCommplatform.getInstance().ndLogout(1, game);
		playerLoggedIn("friend");
		NdCommplatform.getInstance().ndEnterSysMessage(game);
		final Activity messages = platformScreen();
		final View container = shown(messages, R.id.contentContainer);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = find(container, ListView.class);
				return list != null && list.getChildCount() > 0;
			}
		});
		ListView list = find(container, ListView.class);
		((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
		return messages;
	}
}
