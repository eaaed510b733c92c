/*
 * Reads and writes the invite flag of the inherited user. While isUserMissing() is true, it reads
 * false and ignores writes.
 */
package com.nd.commplatform.request;

public class InviteStateHolder extends BaseInviteInfo {
	public boolean isInvite() {
		if (isUserMissing())
			return false;
		else
			return user.isInvite();
	}

	public void setInvite(boolean isInvite) {
		if (isUserMissing())
			return;

		user.setInvite(isInvite);
	}
}
