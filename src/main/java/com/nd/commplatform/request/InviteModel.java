/*
 * Adds invite operations to an item wrapper, with final forms that guard the empty case: an empty
 * item counts as invitable, is never reported as invited, and doInvite does nothing for it.
 */
package com.nd.commplatform.request;

public abstract class InviteModel<T> extends DataItem<T> {
	
	public abstract boolean isInvitable();
	public abstract void invite();
	
	public abstract boolean isInvited();
	
	public final boolean canInvite() {
		if (isItemEmpty()) {
			return true;
		} else {
			return isInvitable();
		}
	}
	
	public final boolean hasInvited() {
		if (isItemEmpty()) {
			return false;
		} else {
			return isInvited();
		}
	}
	
	public final void doInvite() {
		if (isItemEmpty()) {
			return;
		} else {
			invite();
		}
	}
}
