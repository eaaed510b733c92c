package com.nd.commplatform.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdSetEnum;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Recharge pages post the order to the stand-in's pay address; their hooks lead on. */
public class RechargeTest extends PayTestBase {

	@Test
	public void rechargeForCoinsPostsTheOrder() throws Exception {
		playerLoggedIn("coins");
		// An empty serial is refused with -5 before any screen opens.
		assertEquals(-5, NdCommplatform.getInstance().ndUniPayForCoin("", 30, "notify", game));
		assertEquals(0, NdCommplatform.getInstance().ndUniPayForCoin("coin-1", 30, "notify", game));
		final Activity screen = platformScreen();
		WebView page = webPage(screen);
		assertTrue(browser(page).pageUrl.startsWith(server.getAddress() + "Pay.aspx?"));
		assertTrue(browser(page).page.contains("Order coin-1: 30 x"));
		assertTrue(server.hasOrder("coin-1"));
		// The page only posts the order: it is held, not paid, and the balance stays 0.
		assertFalse(server.isOrderPaid("coin-1"));
		assertEquals(0.0, server.getBalance(uin), 0.001);
		browser(page).tap("Back to the game");
		// The link's hook finishes the screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	@Test
	public void rechargeSettingShowsThePageAndItsRecordLinks() throws Exception {
		playerLoggedIn("recharger");
		server.credit(uin, 7);
		assertEquals(0, NdCommplatform.getInstance().ndEnterSetting(NdSetEnum.RECHARGE, game));
		Activity screen = platformScreen();
		WebView page = webPage(screen);
		assertTrue(browser(page).pageUrl.startsWith(server.getAddress() + "Recharge.aspx?"));
		// The 7 credited coins show with two decimals.
		assertTrue(browser(page).page.contains("Balance: 7.00"));
		browser(page).tap("Recharge records");
		// The records link leads to a screen of the library listing the credited coins.
		withText(screen, "7.00 coins");
	}
}
