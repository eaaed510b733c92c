package com.nd.commplatform.entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pay-for-another order, read from the answer (key "OrderSerial").
 */
public class NdPayForAnotherOrder {
	private String orderSerial;

	public NdPayForAnotherOrder(JSONObject json) throws JSONException {
		// getString throws JSONException when "OrderSerial" is missing, so construction fails
		// rather than leaving the serial null.
		orderSerial = json.getString("OrderSerial");
	}
}
