package com.nd.commplatform.entry;

/**
 * Server answer to a message tag reply; error code "0" is success.
 */
public class NdMsgTagResp {
	/**
	 * A string, so compare it with "0" using equals, not ==.
	 */
	private String errorCode;
	private String errorText;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}
}
