package com.nd.commplatform.request;

/**
 * A token the server handed out.
 */
public class TokenResult {
	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
