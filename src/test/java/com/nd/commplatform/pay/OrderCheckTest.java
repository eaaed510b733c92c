package com.nd.commplatform.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdPayResultInfo;
import com.nd.commplatform.request.ServiceClient;


import org.junit.Test;

/** The game asks whether an order was paid. */
public class OrderCheckTest extends PayTestBase {

	@Test
	public void reportsTheOrderAsTheServerHoldsIt() {
		playerLoggedIn("checker");
		// 5 coins cover the order's 1.5 x 2 = 3.
		server.credit(uin, 5);
		ServiceClient.getInstance().payWithBuyInfo(order("paid-1", 1.5, 2), game, listener());
		// answer() waits for this listener's code; listener() cleared the earlier one.
		answer();
		assertTrue(server.isOrderPaid("paid-1"));

		NdCommplatform.getInstance().ndCheckPaySuccess("paid-1", game, listener());
		answer();
		assertEquals(0, answer[0]);
		assertEquals(Boolean.TRUE, answer[1]);

		NdCommplatform.getInstance().ndSearchPayResultInfo("paid-1", game, listener());
		answer();
		// answer[1] holds the data the listener heard.
		NdPayResultInfo info = (NdPayResultInfo) answer[1];
		assertTrue(info.isSuccess());
		assertEquals("paid-1", info.getOrderSerial());
		assertEquals("sword", info.getGoodsId());
		assertEquals("Sword", info.getGoodsName());
		assertEquals(2, info.getGoodsCount());
		assertEquals("for the test", info.getPayDescription());

		// an order the server does not hold is not paid
		NdCommplatform.getInstance().ndCheckPaySuccess("never-made", game, listener());
		// The code is not checked for an unknown serial, only that it is not paid.
		answer();
		assertEquals(Boolean.FALSE, answer[1]);
		NdCommplatform.getInstance().ndSearchPayResultInfo("never-made", game, listener());
		answer();
		// Searching an unknown serial still gives an info object, one that reports no success.
		assertFalse(((NdPayResultInfo) answer[1]).isSuccess());
	}
}
