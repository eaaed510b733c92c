/*
 * Holds one NdUserInfo in a static field shared by every caller. It is null until set, and the
 * public field can also be assigned directly, bypassing setCurrentUser.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdUserInfo;

public class CurrentUserHolder {

	public static NdUserInfo currentUser;
	
	public static NdUserInfo getCurrentUser() {
		return currentUser;
	}
	
	public static void setCurrentUser(NdUserInfo currentUser) {
		CurrentUserHolder.currentUser = currentUser;
	}
}
