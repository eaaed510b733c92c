/*
 * Reports an operation's outcome as a success flag plus an error message, two plain fields with
 * nothing in the code tying one to the other.
 */
package com.nd.commplatform.request;

public class OperationResult {
	private boolean success;
	private String errorMessage;

	public boolean isSuccess() {
		return this.success;
	}

	public void setSuccess(boolean paramBoolean) {
		this.success = paramBoolean;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(String paramString) {
		this.errorMessage = paramString;
	}
}
