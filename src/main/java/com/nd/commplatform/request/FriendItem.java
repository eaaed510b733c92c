/*
 * A friend list entry pairing a uin with a name string, an optional profile section and a sync
 * state from the constants below; getName never returns null.
 */
package com.nd.commplatform.request;

public class FriendItem {

	// 0: Same, 1: Added, 2: Deleted 3: Changed
	public static final int STATE_SYNCED = 0, STATE_ADDED = 1, STATE_DELETED = 2, STATE_CHANGED = 3;
	private String uin;
	private String name;
	private FriendSection info;
	/**
	 * New items start synced; FriendListManager sets added or changed while an item's details are
	 * outstanding.
	 */
	private int state = STATE_SYNCED;

	public String getUin() {
		return uin;
	}

	public void setUin(String uin) {
		this.uin = uin;
	}

	public String getName() {
		if (null == name)
			return "";
		return name;
	}

	public void setName(String name) {
		if (null==name)
			name = "";
		this.name = name;
	}

	public FriendSection getInfo() {
		return info;
	}

	public void setInfo(FriendSection info) {
		this.info = info;
	}
	
	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
