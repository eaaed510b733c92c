package com.nd.commplatform.entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks friends to pay an order for the player: the product, a note to the friends, and one entry
 * (order serial, friend's uin) per friend asked. Sent as the JSON of {@link #toJSONObject()}.
 */
public class NdPayForAnotherRequest {
	private String productId;
	private String productName;
	private double productPrice;
	private double productOrginalPrice;
	private int count;
	private String payDescription;
	private String note;
	/**
	 * Each entry is {order serial, uin}, kept in the order added; duplicates are not merged.
	 */
	private List<String[]> requests = new ArrayList<String[]>();

	public NdPayForAnotherRequest(String productId, String productName, double productPrice,
			double productOrginalPrice, int count, String payDescription, String note) {
		this.productId = productId;
		this.productName = productName;
		this.productPrice = productPrice;
		this.productOrginalPrice = productOrginalPrice;
		this.count = count;
		this.payDescription = payDescription;
		this.note = note;
	}

	public void addRequest(String orderSerial, String uin) {
		requests.add(new String[] { orderSerial, uin });
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		// A null string field leaves its key out of the JSON, since put with a null value removes
		// the key.
		json.put("ProductId", productId);
		json.put("ProductName", productName);
		// put throws JSONException for a NaN or infinite price.
		json.put("ProductPrice", productPrice);
		json.put("ProductOrginalPrice", productOrginalPrice);
		json.put("Count", count);
		json.put("PayDescription", payDescription);
		json.put("Note", note);
		JSONArray list = new JSONArray();
		// Entries go out in the order added; with none, "RequestList" is sent as an empty array.
		for (String[] request : requests) {
			JSONObject item = new JSONObject();
			item.put("OrderSerial", request[0]);
			item.put("Uin", request[1]);
			list.put(item);
		}
		json.put("RequestList", list);
		return json;
	}
}
