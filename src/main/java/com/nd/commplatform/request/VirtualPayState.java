package com.nd.commplatform.request;

import android.util.SparseIntArray;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdVirtualPayResult;

/**
 * Results the platform pages carry back to the host: pending values per slot (1 login, 2 pay,
 * 3 login shown by the page itself), delivered when the platform activity finishes; the user-info
 * change bits; and the virtual pay callback with its result.
 */
public class VirtualPayState {

	private static final SparseIntArray pending = new SparseIntArray();

	/** Bits of user info changed on the platform pages (1 avatar, 2 profile); reported and cleared on finish. */
	public static int counter = 0;

	private static NdCallbackListener<NdVirtualPayResult> callback = null;
	private static NdVirtualPayResult result = null;

	public static void addPending(int slot, int value) {
		pending.put(slot, value);
	}

	public static boolean hasPending(int slot) {
		return pending.indexOfKey(slot) >= 0;
	}

	public static int getPendingValue(int slot) {
		return pending.get(slot);
	}

	public static void discardPending(int slot) {
		pending.delete(slot);
	}

	/**
	 * Drops every pending value and the pay callback with its result.
	 */
	public static void reset() {
		pending.clear();
		callback = null;
		result = null;
	}

	@SuppressWarnings("unchecked")
	public static void setCallback(NdCallbackListener<?> listener) {
		callback = (NdCallbackListener<NdVirtualPayResult>) listener;
	}

	public static void setResult(NdVirtualPayResult payResult) {
		result = payResult;
	}

	/**
	 * Hands the pending pay value (slot 2) and the pay result to the callback set for the pay,
	 * once; the slot itself stays for the finish report.
	 */
	public static void fireCallback() {
		NdCallbackListener<NdVirtualPayResult> listener = callback;
		NdVirtualPayResult payResult = result;
		callback = null;
		result = null;
		if (listener == null || listener.isDestroy() || !hasPending(2)) {
			return;
		}
		listener.callback(getPendingValue(2), payResult);
	}
}
