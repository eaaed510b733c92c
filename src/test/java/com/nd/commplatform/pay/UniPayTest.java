package com.nd.commplatform.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NDCanPayPassword;
import com.nd.commplatform.request.ServiceClient;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Uni-pay with the platform coins. */
public class UniPayTest extends PayTestBase {

	@Test
	public void paysWithCreditedCoins() {
		playerLoggedIn("payer");
		server.credit(uin, 10);
		// 0 means the call was accepted; payListener hears the result later.
		assertEquals(0, NdCommplatform.getInstance().ndUniPay(order("order-1", 2.5, 2), game, payListener()));
		final Activity screen = platformScreen();
		assertEquals("2", ((TextView) shown(screen, R.id.count)).getText().toString());
		// 2 x 2.5 = 5.00 in total.
		assertTrue(((TextView) screen.findViewById(R.id.price)).getText().toString().contains("5.00"));
		screen.findViewById(R.id.pay_button).performClick();
		shown(screen, R.id.close_link).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return payResult != null;
			}
		});
		assertEquals(0, payResult.intValue());
		assertTrue(screen.isFinishing());
		assertTrue(server.isOrderPaid("order-1"));
		// 10 - 5 = 5 coins left.
		assertEquals(5.0, server.getBalance(uin), 0.001);

		// an order is paid once: the second payment fails and the game hears -18003
		NdCommplatform.getInstance().ndUniPay(order("order-1", 2.5, 2), game, payListener());
		final Activity again = platformScreen();
		// The same serial again.
		shown(again, R.id.pay_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals(again.getString(R.string.pay_failed),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		again.finish();
		// The game hears -18003 once the failed screen finishes.
		assertEquals(-18003, payResult.intValue());
		// A refused payment takes no coins.
		assertEquals(5.0, server.getBalance(uin), 0.001);
	}

	@Test
	public void tooLittleBalanceOpensTheRechargePage() throws Exception {
		playerLoggedIn("poor");
		// "poor" has no coins, so the 3-coin order opens the recharge page.
		assertEquals(0, NdCommplatform.getInstance().ndUniPayAsyn(order("order-2", 3, 1), game, payListener()));
		Activity screen = platformScreen();
		WebView page = webPage(screen);
		BrowserWebView browser = browser(page);
		assertTrue(browser.pageUrl.startsWith(server.getAddress() + "Recharge.aspx?"));
		assertTrue(server.hasOrder("order-2"));
		assertFalse(server.isOrderPaid("order-2"));
		browser.tap("Back to the game");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return payResult != null;
			}
		});
		// ndUniPayAsyn pays after the recharge: the page started, the game hears -4004
		assertEquals(-4004, payResult.intValue());
		assertEquals(0.0, server.getBalance(uin), 0.001);
		assertFalse(server.isOrderPaid("order-2"));
	}

	@Test
	public void asksThePayPasswordWhereSet() {
		playerLoggedIn("careful");
		server.credit(uin, 10);
		ServiceClient.getInstance().updatePayPassword(new NDCanPayPassword(1), game, new NdCallbackListener<Object>() {
			public void callback(int code, Object result) {
				// Only used to wait for the update; payListener clears payResult again before the
				// payment.
				payResult = code;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return payResult != null;
			}
		});
		NdCommplatform.getInstance().ndUniPay(order("order-3", 4, 1), game, payListener());
		Activity screen = platformScreen();
		shown(screen, R.id.pay_button).performClick();
		// enterPassword takes the latest dialog, so it must follow the tap that opened it.
		enterPassword("wrong");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Wrong pay password".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(server.isOrderPaid("order-3"));
		// A second tap opens a new password dialog for the second try.
		screen.findViewById(R.id.pay_button).performClick();
		enterPassword("secret1");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.isOrderPaid("order-3");
			}
		});
		// 10 - 4 = 6 coins left.
		assertEquals(6.0, server.getBalance(uin), 0.001);
	}

	private static void enterPassword(String password) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_input)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void refusesBadOrdersAndReportsAFailedBalanceQuery() {
		playerLoggedIn("checker");
		NdCommplatform platform = NdCommplatform.getInstance();
		// Refused with -5: no order, a price of 0.001, a count of 0, a price with three decimals,
		// and 1000 x 1001 = 1,001,000 in total.
		assertEquals(-5, platform.ndUniPay(null, game, payListener()));
		assertEquals(-5, platform.ndUniPay(order("o", 0.001, 1), game, payListener()));
		assertEquals(-5, platform.ndUniPay(order("o", 1, 0), game, payListener()));
		assertEquals(-5, platform.ndUniPay(order("o", 1.005, 1), game, payListener()));
		assertEquals(-5, platform.ndUniPay(order("o", 1000, 1001), game, payListener()));
		// No refused order starts a screen.
		assertNull(shadowOf(game).getNextStartedActivity());
		// the balance cannot be read: the game hears -18003 and no page opens
		server.stop();
		// The call is still accepted; the failed balance read comes through the listener.
		assertEquals(0, platform.ndUniPay(order("o", 1, 1), game, payListener()));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return payResult != null;
			}
		});
		assertEquals(-18003, payResult.intValue());
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
