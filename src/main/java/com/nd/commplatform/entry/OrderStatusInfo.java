package com.nd.commplatform.entry;

import org.json.JSONObject;

/**
 * Status of an order, from one element of the "OrderStatus" array of the answer (keys "OrderNO",
 * "Status"). Status 1 is paid, -1 and -2 are failed; anything else is not settled yet.
 */
public class OrderStatusInfo {
	private String orderNo;
	private int status;

	public OrderStatusInfo(JSONObject json) {
		// A null json leaves orderNo null and status 0, which reads as not settled.
		if (json != null) {
			// With null as the default, orderNo stays null when the key is missing instead of
			// becoming "".
			orderNo = json.optString("OrderNO", null);
			status = json.optInt("Status");
		}
	}

	public String getOrderNo() {
		return orderNo;
	}

	public int getStatus() {
		return status;
	}
}
