package com.nd.commplatform;

import java.util.ArrayList;
import java.util.List;

/**
 * Told by ndInit when start-up is over; it keeps the listeners that start-up runs for it.
 */
public abstract class OnInitCompleteListener {

	/**
	 * Listeners are only added here and never removed, so each stays reachable for as long as this
	 * object is.
	 */
	private final List<NdCallbackListener<?>> callbackListeners = new ArrayList<NdCallbackListener<?>>();

	public abstract void finishInitProcess(int code);

	public void addNdCallbackListener(NdCallbackListener<?> listener) {
		callbackListeners.add(listener);
	}
}
