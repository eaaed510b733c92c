package com.nd.commplatform.shop;

import android.app.Activity;
import android.view.KeyEvent;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NdSetEnum;
import com.nd.commplatform.pay.PayTestBase;
import com.nd.commplatform.request.ServiceClient;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The payment and recharge records the stand-in holds, listed and detailed. */
public class RecordsTest extends PayTestBase {

	/**
	 * Set by the payment callback; the wait below polls it.
	 */
	private boolean paid;

	@Test
	public void listsAndDetailsThePlayersRecords() {
		playerLoggedIn("recorder");
		server.credit(uin, 10);
		ServiceClient.getInstance().payWithBuyInfo(order("rec-1", 2.5, 2), game, new NdCallbackListener<Double>() {
			public void callback(int code, Double balance) {
				paid = true;
			}
		});
		// The payment must be done before the records page opens, or the record would be missing.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return paid;
			}
		});
		NdCommplatform.getInstance().ndEnterSetting(NdSetEnum.RECORDS, game);
		Activity screen = platformScreen();

		// payments: 1113 -> 1107 -> 1106
		shown(screen, R.id.second_button).performClick();
		tapRow(withText(screen, "Sword"));
		withText(screen, "rec-1");
		withText(screen, "5.00");
		// Twice: from the detail to the list, then to the records menu.
		back(screen);
		back(screen);

		// recharges: 1113 -> 1112 -> 1111
		shown(screen, R.id.first_button).performClick();
		// The 10 coins credited above appear as a recharge record.
		tapRow(withText(screen, "10.00 coins"));
		withText(screen, "10.00");
	}

	private static void back(Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
