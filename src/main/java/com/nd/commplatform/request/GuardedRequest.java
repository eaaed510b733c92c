package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdMiscCallbackListener;

/**
 * Base of the act requests: the caller's context and callback, a log tag, and the delivery of the
 * result to the callback.
 */
public abstract class GuardedRequest<T> {

	protected Context context;

	protected NdCallbackListener<T> callback;

	/**
	 * The tag is the runtime subclass's simple name, not GuardedRequest.
	 */
	protected String tag = getClass().getSimpleName();

	/**
	 * Hands the result to the callback unless it is missing or destroyed, with the server's message
	 * ("Result" in the reply, "" when there is none) as the callback's result text and the code as
	 * ErrorCodeMapper maps it. Code 2 (session no longer valid) is also reported to
	 * NdMiscCallbackListener.onSessionInvalid. packet may be null (local errors).
	 */
	protected void notifyResult(ResponsePacket2 packet, int resultCode, T object) {
		deliver(callback, packet, resultCode, ErrorCodeMapper.mapErrorCode(resultCode), object);
	}

	/**
	 * Hands code and object to callback as notifyResult describes; AbstractRequest passes the
	 * reply's code unmapped.
	 */
	static void deliver(NdCallbackListener callback, ResponsePacket2 packet, int resultCode, int code,
			Object object) {
		String msg = "";
		if (packet != null) {
			String result = packet.getStringField("Result");
			if (result != null) {
				msg = result;
			}
		}
		// With a missing or destroyed callback nothing is reported, including the session notice.
		if (callback != null && !callback.isDestroy()) {
			callback.setResult(msg);
			callback.callback(code, object);
			// The session notice follows the callback and keys on the raw code, not the mapped
			// one.
			if (resultCode == 2) {
				NdMiscCallbackListener.onSessionInvalid();
			}
		}
	}

	/**
	 * True when the request was reached from the library's own code: the frame depth levels above
	 * the stack's own frames (counted as on Android: 0 VMStack, 1 Thread, 2 checkAccess, 3 the
	 * request method, ...) belongs to a class of com.nd.commplatform.
	 */
	protected boolean checkAccess(int depth) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			if ("checkAccess".equals(stack[i].getMethodName())
					&& GuardedRequest.class.getName().equals(stack[i].getClassName())) {
				// Frame i is checkAccess, which is index 2 in the numbering above, so depth d is
				// frame i + d - 2. Example: depth 3 is the frame just above, the request method.
				int caller = i + depth - 2;
				return caller < stack.length && stack[caller].getClassName().startsWith("com.nd.commplatform.");
			}
		}
		// If no checkAccess frame is found, access is refused.
		return false;
	}
}
