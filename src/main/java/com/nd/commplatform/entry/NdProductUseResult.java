package com.nd.commplatform.entry;

/**
 * Result of using a product.
 */
public class NdProductUseResult {
	/**
	 * productAuthInfo is null until set; success defaults to false, so an unfilled result reads as
	 * failed.
	 */
	private NdProductAuthInfo productAuthInfo;
	private boolean success;
	private String errDesc;
	private int feeType;

	public NdProductAuthInfo getProductAuthInfo() {
		return productAuthInfo;
	}

	public void setProductAuthInfo(NdProductAuthInfo productAuthInfo) {
		this.productAuthInfo = productAuthInfo;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrDesc() {
		return errDesc;
	}

	public void setErrDesc(String errDesc) {
		this.errDesc = errDesc;
	}

	public int getFeeType() {
		return feeType;
	}

	public void setFeeType(int feeType) {
		this.feeType = feeType;
	}
}
