/*
 * Pairs an int code with the callback listener it belongs to, both held in public mutable fields.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.NdCallbackListener;

public class PendingCallback {
	public int code;
	public NdCallbackListener<?> callback ;
	
	
	public PendingCallback(int code, NdCallbackListener<?> callback) {
		this.code = code;
		this.callback = callback;
	}
}
