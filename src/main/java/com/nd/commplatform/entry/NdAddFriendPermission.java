package com.nd.commplatform.entry;

/**
 * Who may add a user as a friend: 0 anyone, 1 after verification, 2 nobody.
 */
public class NdAddFriendPermission {
	private String uin;
	/**
	 * Meant to hold 0, 1 or 2 as the class comment lists; other values pass unchecked.
	 */
	private int canAddFriend;

	public void setUin(String uin) {
		this.uin = uin;
	}

	public int getCanAddFriend() {
		return canAddFriend;
	}

	public void setCanAddFriend(int canAddFriend) {
		this.canAddFriend = canAddFriend;
	}
}
