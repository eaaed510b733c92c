package com.nd.commplatform.entry;

/**
 * Whether the player owns a product.
 */
public class NdProductOwnershipInfo {
	private String productId;
	private boolean ownership;
	private int feeType;
	/**
	 * authInfo stays null until set, so read it only after checking for null.
	 */
	private NdProductAuthInfo authInfo;
	/**
	 * errorCode is 0 and errorDesc null by default; this class gives no meaning to the codes.
	 */
	private int errorCode;
	private String errorDesc;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * false until set, so an unfilled record reads as not owned.
	 */
	public boolean hasOwnership() {
		return ownership;
	}

	public void setOwnership(boolean ownership) {
		this.ownership = ownership;
	}

	public int getFeeType() {
		return feeType;
	}

	public void setFeeType(int feeType) {
		this.feeType = feeType;
	}

	public NdProductAuthInfo getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(NdProductAuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}
}
