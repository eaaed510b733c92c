package com.nd.commplatform.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.webkit.WebView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NdVirtualPayResult;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.pay.PayTestBase;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Buying a virtual product with ndBuyCommodity and from the shop's product page 604. */
public class BuyTest extends PayTestBase {

	@Test
	public void buysWithCreditedCoinsAfterTheRechargePage() throws Exception {
		server.addProduct(ExampleGame.APP_ID, "sword", "Sword", "c1", 30);
		playerLoggedIn("buyer");
		NdCommplatform platform = NdCommplatform.getInstance();
		// Counts 0 and 10001 are both refused with -5, before any request.
		assertEquals(-5, platform.ndBuyCommodity("sword", "none", 0, game, listener()));
		assertEquals(-5, platform.ndBuyCommodity("sword", "too many", 10001, game, listener()));

		// no coins: the recharge-first page gets the order
		assertEquals(0, platform.ndBuyCommodity("sword", "two swords", 2, game, listener()));
		Activity screen = platformScreen();
		WebView page = webPage(screen);
		assertTrue(browser(page).pageUrl.startsWith(server.getAddress() + "Recharge.aspx?"));
		// 2 swords at 30 each: 60.00, still unpaid.
		assertTrue(browser(page).page.contains("2 x Sword, 60.00, not paid"));
		browser(page).tap("Back to the game");
		answer();
		// Leaving the recharge page without paying ends the purchase with -4004.
		assertEquals(-4004, answer[0]);

		// with credited coins the purchase goes through pages 1302 and 1303
		server.credit(uin, 100);
		assertEquals(0, platform.ndBuyCommodity("sword", "two swords", 2, game, listener()));
		screen = platformScreen();
		shown(screen, R.id.bO).performClick();
		shown(screen, R.id.gV).performClick();
		NdVirtualPayResult result = answer();
		assertEquals(0, answer[0]);
		assertEquals(0, result.getErrorCode());
		assertTrue(server.isOrderPaid(result.getOrderSerial()));
		assertEquals(40.0, server.getBalance(uin), 0.001);
	}

	@Test
	public void buysFromTheShopPageAfterTheRechargeOffer() throws Exception {
		// 10 gold to a coin: 3 potions at 5 gold cost 15 gold, 1.5 coins.
		server.setAppCurrency(ExampleGame.APP_ID, "Gold", "g", 10);
		server.addProduct(ExampleGame.APP_ID, "potion", "Potion", "c1", 5, 4, 0, 0, 0, 0);
		playerLoggedIn("shopper");
		NdCommplatform.getInstance().ndEnterVirtualShop("c1", 0, 0, game);
		Activity shop = platformScreen();
		tapRow(withText(shop, "Potion"));
		((EditText) shown(shop, R.id.countEdit)).setText("3");
		shop.findViewById(R.id.buyButton).performClick();

		// too little gold: the offer to recharge leads to the web recharge page
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WebView page = webPage(shop);
		assertTrue(browser(page).pageUrl.startsWith(server.getAddress() + "WebPay.aspx?"));
		browser(page).tap("Back to the game");

		// recharged: the purchase goes through and the gold drops
		server.credit(uin, 2);
		shown(shop, R.id.buyButton).performClick();
		// The purchase completes asynchronously; wait until the balance drops.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getBalance(uin) < 2;
			}
		});
		assertEquals(0.5, server.getBalance(uin), 0.001);
	}

	@Test
	public void theShopPageTakesThePayBackAfterTheRechargeAndThePaySuccessPage() throws Exception {
		server.addProduct(ExampleGame.APP_ID, "sword", "Sword", "c1", 30);
		playerLoggedIn("recharger");
		NdCommplatform.getInstance().ndEnterVirtualShop("c1", 0, 0, game);
		Activity shop = platformScreen();
		tapRow(withText(shop, "Sword"));

		// no coins: buying leads to the recharge page; the player recharges and goes back
		shown(shop, R.id.buyButton).performClick();
		WebView page = webPage(shop);
		assertTrue(browser(page).pageUrl.startsWith(server.getAddress() + "Recharge.aspx?"));
		// Credited before leaving the page, so the next buy finds the coins.
		server.credit(uin, 100);
		browser(page).tap("Back to the game");

		// now the purchase goes through pages 1302 and 1303, and the success page leads back to page 604
		shown(shop, R.id.buyButton).performClick();
		shown(shop, R.id.bO).performClick();
		shown(shop, R.id.gV).performClick();
		// An enabled buy button shows the success page has led back to page 604.
		assertTrue(shown(shop, R.id.buyButton).isEnabled());
		// One sword at 30 out of 100 coins leaves 70.
		assertEquals(70.0, server.getBalance(uin), 0.001);
	}
}
