package com.nd.commplatform.entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer to a pay-for-another request: one result per entry of the request, in the same order,
 * from the "ResultList" array ({"Succeed": 1 or 0}).
 */
public class NdPayByAnotherRequestResultInfo {
	private List<Item> items = new ArrayList<Item>();

	public NdPayByAnotherRequestResultInfo(JSONObject json) throws JSONException {
		// A missing or non-array "ResultList" leaves the list empty, so size() is 0.
		JSONArray list = json.optJSONArray("ResultList");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				// A missing "Succeed" or any value other than 1 counts as failed; an element that
				// is not an object throws JSONException.
				items.add(new Item(list.getJSONObject(i).optInt("Succeed") == 1));
			}
		}
	}

	public int size() {
		return items.size();
	}

	public Item get(int index) {
		return items.get(index);
	}

	public static class Item {
		private boolean succeed;

		public Item(boolean succeed) {
			this.succeed = succeed;
		}

		public boolean isSucceed() {
			return succeed;
		}
	}
}
