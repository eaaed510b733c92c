package com.nd.commplatform.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdCateInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdProductInfo;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.pay.PayTestBase;

import java.util.List;

import org.junit.Test;

/** The shop's categories, products and balance, and the shop page 605. */
public class ShopTest extends PayTestBase {

	@Test
	public void browsesTheShop() {
		server.setAppCurrency(ExampleGame.APP_ID, "Gold", "g", 10);
		server.addCategory(ExampleGame.APP_ID, "c1", "Weapons");
		server.addCategory(ExampleGame.APP_ID, "c2", "Potions");
		server.addProduct(ExampleGame.APP_ID, "sword", "Sword", "c1", 30);
		server.addProduct(ExampleGame.APP_ID, "axe", "Axe", "c1", 50);
		server.addProduct(ExampleGame.APP_ID, "potion", "Potion", "c2", 5);
		playerLoggedIn("shopper");
		server.credit(uin, 2);
		NdCommplatform platform = NdCommplatform.getInstance();

		platform.ndGetVirtualBalance(game, this.<Double>listener());
		// 2 coins at 10 gold each: 20 gold.
		assertEquals(20.0, (Double) answer(), 0.001);

		platform.ndGetCategoryList(game, this.<List<NdCateInfo>>listener());
		List<NdCateInfo> categories = answer();
		assertEquals(2, categories.size());
		assertEquals("Weapons", categories.get(0).getCateName());
		// Categories come back in the order they were added.
		assertEquals("c2", categories.get(1).getCateId());

		NdPagination pagination = new NdPagination();
		pagination.setPageIndex(1);
		pagination.setPageSize(10);
		platform.ndGetCommodityList("c1", 0, 0, pagination, game, this.<NdPageList<NdProductInfo>>listener());
		NdPageList<NdProductInfo> products = answer();
		// Only category c1 is listed: sword and axe, not the potion.
		assertEquals(2, products.getTotalCount());
		assertEquals("Sword", products.getList().get(0).getProductName());
		assertEquals(50.0, products.getList().get(1).getSalePrice(), 0.001);

		platform.ndEnterVirtualShop("c1", 0, 0, game);
		Activity shop = platformScreen();
		// The shop page shows the c1 products.
		withText(shop, "Sword");
		withText(shop, "Axe");
	}

	@Test
	public void platformCoinsAreNoVirtualCurrency() {
		playerLoggedIn("coins");
		NdCommplatform.getInstance().ndGetVirtualBalance(game, this.<Double>listener());
		// Without a currency set for the app, the balance is null and the code -24001.
		assertNull(answer());
		assertEquals(-24001, answer[0]);
	}
}
