/*
 * Carries a list row's position and whether it may be selected, starting at 0 and false until the
 * list adapter sets them.
 */
package com.nd.commplatform.request;

public class BaseHolder {
	
	private int position = 0;
	private boolean selectable = false;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
}
