package com.nd.commplatform.entry;

import java.util.List;

/**
 * The feedback menu and whether a new reply has come.
 */
public class FeedbackMenuList {
	/**
	 * Null until set, so check it before iterating.
	 */
	private List<MenuItemInfo> menuList;
	private boolean hasNew;
	/**
	 * Both times are kept as the server's strings and are not compared here.
	 */
	private String updateTime;
	private String latestReplyTime;

	public List<MenuItemInfo> getMenuList() {
		return menuList;
	}

	public void setMenuList(List<MenuItemInfo> menuList) {
		this.menuList = menuList;
	}

	public boolean isHasNew() {
		return hasNew;
	}

	public void setHasNew(boolean hasNew) {
		this.hasNew = hasNew;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getLatestReplyTime() {
		return latestReplyTime;
	}

	public void setLatestReplyTime(String latestReplyTime) {
		this.latestReplyTime = latestReplyTime;
	}
}
