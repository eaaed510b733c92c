package com.nd.commplatform.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.entry.NdProductOwnershipInfo;
import com.nd.commplatform.entry.NdProductUseResult;
import com.nd.commplatform.entry.NdPurchasedProductInfo;
import com.nd.commplatform.entry.NdVirtualPayResult;
import com.nd.commplatform.example.ExampleGame;
import com.nd.commplatform.pay.PayTestBase;


import org.junit.Test;

/** What the player bought, whether he owns it, and using it up. */
public class OwnedItemsTest extends PayTestBase {

	@Test
	public void listsChecksAndUsesWhatThePlayerBought() {
		// 1 gold to a coin: 6 coins pay exactly for one sword at 3 and three potions at 1; the axe
		// stays unbought.
		server.setAppCurrency(ExampleGame.APP_ID, "Gold", "g", 1);
		server.addProduct(ExampleGame.APP_ID, "sword", "Sword", "c1", 3);
		server.addProduct(ExampleGame.APP_ID, "potion", "Potion", "c1", 1, 4, 0, 0, 0, 0);
		server.addProduct(ExampleGame.APP_ID, "axe", "Axe", "c1", 4);
		playerLoggedIn("owner");
		server.credit(uin, 6);
		NdCommplatform platform = NdCommplatform.getInstance();
		platform.ndBuyCommodity("sword", "", 1, game, this.<NdVirtualPayResult>listener());
		assertEquals(0, ((NdVirtualPayResult) answer()).getErrorCode());
		platform.ndBuyCommodity("potion", "", 3, game, this.<NdVirtualPayResult>listener());
		assertEquals(0, ((NdVirtualPayResult) answer()).getErrorCode());

		NdPagination pagination = new NdPagination();
		pagination.setPageIndex(1);
		pagination.setPageSize(10);
		platform.ndGetUserProductList(pagination, game, this.<NdPageList<NdPurchasedProductInfo>>listener());
		NdPageList<NdPurchasedProductInfo> owned = answer();
		// Sword and potion, in the order they were bought.
		assertEquals(2, owned.getTotalCount());
		assertEquals("Sword", owned.getList().get(0).getProductName());
		// Three potions bought give three remaining uses.
		assertEquals(3, owned.getList().get(1).getProductAuthInfo().getRemainCnt());

		platform.ndProductIsPayed("sword", game, this.<NdProductOwnershipInfo>listener());
		assertTrue(((NdProductOwnershipInfo) answer()).hasOwnership());
		// The axe was never bought, so the player has no ownership.
		platform.ndGetUserProduct("axe", game, this.<NdProductOwnershipInfo>listener());
		assertFalse(((NdProductOwnershipInfo) answer()).hasOwnership());

		platform.ndUseHolding("potion", 2, "", game, this.<NdProductUseResult>listener());
		NdProductUseResult used = answer();
		assertTrue(used.isSuccess());
		assertEquals(1, used.getProductAuthInfo().getRemainCnt());
		// 2 is more than the 1 use left, so this is refused and the count stays 1.
		platform.ndUseHolding("potion", 2, "", game, this.<NdProductUseResult>listener());
		assertFalse(((NdProductUseResult) answer()).isSuccess());
		// Exactly the last use still succeeds.
		platform.ndUseHolding("potion", 1, "", game, this.<NdProductUseResult>listener());
		assertTrue(((NdProductUseResult) answer()).isSuccess());
		// used up: no longer usable
		platform.ndProductIsExpired("potion", game, this.<NdProductOwnershipInfo>listener());
		NdProductOwnershipInfo expired = answer();
		assertFalse(expired.hasOwnership());
		// A used-up product reports error code 2.
		assertEquals(2, expired.getErrorCode());
	}
}
