/*
 * Stand-in for the Alipay client SDK's pay request, which this library hands an Alipay order to.
 * The Alipay service can't be had here: no payment is ever started, so nothing is paid.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.os.Handler;

public class PayRequest {

	/**
	 * Would hand the order to the Alipay app and post {@code what} with {@code callback} to
	 * {@code handler} when it is done; the stand-in starts nothing and answers false.
	 */
	public boolean start(String order, Handler handler, String callback, int what, Context context) {
		return false;
	}
}
