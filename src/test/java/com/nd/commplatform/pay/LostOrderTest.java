package com.nd.commplatform.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.request.BuyRecord;
import com.nd.commplatform.request.PlatformCacheManager;
import com.nd.commplatform.request.PlatformFacade;
import com.nd.commplatform.request.ServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Orders paid while their result was lost are found again; old open ones go after 72 hours. */
public class LostOrderTest extends PayTestBase {

	/**
	 * Null until recoverPendingOrders calls back.
	 */
	private List<NdBuyInfo> recovered;

	@Test
	public void findsPaidOrdersAgainAndDropsOldOpenOnes() throws Exception {
		playerLoggedIn("offline");
		// An array, so the anonymous listener can set the flag.
		final boolean[] balanceRead = new boolean[1];
		ServiceClient.getInstance().queryBalance(game, new NdCallbackListener<Double>() {
			public void callback(int code, Double balance) {
				balanceRead[0] = true;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return balanceRead[0];
			}
		});
		// paid on the pay page, and the page told the game
		WebView page = offlinePay("done-1");
		// Exactly the order's price: 2 coins times a count of 1.
		server.credit(uin, 2);
		browser(page).tap("Pay");
		browser(page).tap("Done");
		closePage(page);
		// 0 is what the game hears once the page reported the payment.
		assertEquals(0, payResult.intValue());
		// paid on the pay page, but the page closed before it told the game
		page = offlinePay("lost-2");
		server.credit(uin, 2);
		browser(page).tap("Pay");
		closePage(page);
		// The server holds the order paid although the game heard no success.
		assertTrue(server.isOrderPaid("lost-2"));
		// left open, one of them saved more than 72 hours ago
		closePage(offlinePay("open-3"));
		closePage(offlinePay("old-4"));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(game.getDatabasePath("gamecentersdk.db").getPath(), null, 0);
		// 73 hours back is one hour past the 72-hour limit: 73 * 3600 * 1000 = 262,800,000 ms.
		db.execSQL("UPDATE omissive_order SET save_time = ? WHERE serial = ?",
				new Object[] { System.currentTimeMillis() - 73 * 3600 * 1000L, "old-4" });
		db.close();

		PlatformFacade.getInstance().recoverPendingOrders(game, new NdCallbackListener<List<NdBuyInfo>>() {
			public void callback(int code, List<NdBuyInfo> orders) {
				recovered = orders;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return recovered != null;
			}
		});
		// Only lost-2 comes back: done-1 was reported, open-3 is unpaid and old-4 is past 72
		// hours.
		assertEquals(1, recovered.size());
		assertEquals("lost-2", recovered.get(0).getSerial());
		assertEquals(2.0, recovered.get(0).getProductPrice(), 0.001);
		List<String> kept = new ArrayList<String>();
		for (BuyRecord r : PlatformCacheManager.getInstance(game).getBuyRecords()) {
			kept.add(r.getKey());
		}
		// Only the unpaid open-3 stays recorded; the paid orders and the expired old-4 are gone.
		assertEquals(List.of("open-3"), kept);
	}

	/** The game's offline pay of 2 coins; returns the pay page it opened. */
	private WebView offlinePay(String serial) {
		// 0 means the call was accepted; the result comes later through payListener.
		assertEquals(0, PlatformFacade.getInstance().payOffline(order(serial, 2, 1), game, payListener(), false));
		Activity screen = platformScreen();
		WebView page = webPage(screen);
		assertTrue(browser(page).pageUrl.startsWith(server.getAddress() + "SinglePay.aspx?"));
		return page;
	}

	private void closePage(WebView page) {
		((Activity) page.getContext()).finish();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return payResult != null;
			}
		});
	}
}
