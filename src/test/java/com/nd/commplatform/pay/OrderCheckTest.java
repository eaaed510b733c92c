package com.nd.commplatform.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdPayResultInfo;
import com.nd.commplatform.request.ServiceClient;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 37: the game asks whether an order was paid. */
public class OrderCheckTest extends PayTestBase {

	private final Object[] answer = new Object[2];

	@Test
	public void reportsTheOrderAsTheServerHoldsIt() {
		playerLoggedIn("checker");
		server.credit(uin, 5);
		ServiceClient.getInstance().payWithBuyInfo(order("paid-1", 1.5, 2), game, listener());
		waitForAnswer();
		assertTrue(server.isOrderPaid("paid-1"));

		NdCommplatform.getInstance().ndCheckPaySuccess("paid-1", game, listener());
		waitForAnswer();
		assertEquals(0, answer[0]);
		assertEquals(Boolean.TRUE, answer[1]);

		NdCommplatform.getInstance().ndSearchPayResultInfo("paid-1", game, listener());
		waitForAnswer();
		NdPayResultInfo info = (NdPayResultInfo) answer[1];
		assertTrue(info.isSuccess());
		assertEquals("paid-1", info.getOrderSerial());
		assertEquals("sword", info.getGoodsId());
		assertEquals("Sword", info.getGoodsName());
		assertEquals(2, info.getGoodsCount());
		assertEquals("for the test", info.getPayDescription());

		// an order the server does not hold is not paid
		NdCommplatform.getInstance().ndCheckPaySuccess("never-made", game, listener());
		waitForAnswer();
		assertEquals(Boolean.FALSE, answer[1]);
		NdCommplatform.getInstance().ndSearchPayResultInfo("never-made", game, listener());
		waitForAnswer();
		assertFalse(((NdPayResultInfo) answer[1]).isSuccess());
	}

	private <T> NdCallbackListener<T> listener() {
		answer[0] = null;
		return new NdCallbackListener<T>() {
			public void callback(int code, T result) {
				answer[1] = result;
				answer[0] = code;
			}
		};
	}

	private void waitForAnswer() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answer[0] != null;
			}
		});
	}
}
