/*
 * Stand-in for the Alipay client SDK's HTTP client, which asks Alipay's server for the address of
 * a newer Alipay app. That server can't be had and is never contacted: every post answers an
 * empty JSON object, that is, no address.
 */
package com.nd.commplatform.request;

import android.content.Context;

public class HttpClient {

	public HttpClient(Context context) {
	}

	public String post(String body, String url) {
		return "{}";
	}
}
