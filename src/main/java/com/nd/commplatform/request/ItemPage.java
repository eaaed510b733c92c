/*
 * One page of ItemInfo results plus a total; the total is stored on its own and is not derived
 * from the list's size.
 */
package com.nd.commplatform.request;

import java.util.List;

public class ItemPage {
	private int total;
	private List<ItemInfo> items;

	public List<ItemInfo> getItems() {
		return items;
	}

	public void setItems(List<ItemInfo> items) {
		this.items = items;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
