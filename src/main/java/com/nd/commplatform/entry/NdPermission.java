package com.nd.commplatform.entry;

/**
 * Privacy settings of a user.
 */
public class NdPermission {
	/**
	 * Both object fields stay null until set.
	 */
	private NdAddFriendPermission addFriendPermission;
	private NDCanPayPassword canPayPassword;
	/**
	 * canPassword has a setter but no getter, so it is only written here.
	 */
	private int canPassword;

	public NdAddFriendPermission getAddFriendPermission() {
		return addFriendPermission;
	}

	public void setAddFriendPermission(NdAddFriendPermission addFriendPermission) {
		this.addFriendPermission = addFriendPermission;
	}

	public NDCanPayPassword getCanPayPassword() {
		return canPayPassword;
	}

	public void setCanPayPassword(NDCanPayPassword canPayPassword) {
		this.canPayPassword = canPayPassword;
	}

	public void setCanPassword(int canPassword) {
		this.canPassword = canPassword;
	}
}
