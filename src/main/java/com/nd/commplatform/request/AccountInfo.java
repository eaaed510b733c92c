/*
 * Mutable holder for one account entry: an enabled flag, name, icon URL, remark text and a list of
 * TitledItem values, read and written through plain getters and setters with no validation.
 */
package com.nd.commplatform.request;

import java.util.List;

public class AccountInfo {
	private boolean enabled;
	private String name;
	private String iconUrl;
	private String remark;
	/**
	 * Holds the reference passed to setItems, so both holders share later changes to that list; it
	 * is null until set.
	 */
	private List<TitledItem> items;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public List<TitledItem> getItems() {
		return items;
	}

	public void setItems(List<TitledItem> items) {
		this.items = items;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemark() {
		return remark;
	}
}
