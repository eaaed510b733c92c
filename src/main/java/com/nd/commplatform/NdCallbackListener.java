package com.nd.commplatform;

/**
 * Receives the result of an asynchronous platform call. The server's message for the result, if
 * any, is kept in {@link #getResult()}; a destroyed listener is no longer called back.
 */
public abstract class NdCallbackListener<T> {

	/**
	 * Volatile so that a destroy() on one thread is seen by the thread about to deliver the
	 * callback.
	 */
	private volatile boolean destroyed;
	private String result;

	public abstract void callback(int code, T t);

	public void destroy() {
		destroyed = true;
	}

	public boolean isDestroy() {
		return destroyed;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
