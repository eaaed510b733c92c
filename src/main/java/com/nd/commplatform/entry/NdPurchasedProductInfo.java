package com.nd.commplatform.entry;

/**
 * A product the player has bought.
 */
public class NdPurchasedProductInfo {
	private String productId;
	private String productName;
	private int feeType;
	/**
	 * productAuthInfo stays null until set; feeType is a plain int with no meaning given here.
	 */
	private NdProductAuthInfo productAuthInfo;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public int getFeeType() {
		return feeType;
	}

	public void setFeeType(int feeType) {
		this.feeType = feeType;
	}

	public NdProductAuthInfo getProductAuthInfo() {
		return productAuthInfo;
	}

	public void setProductAuthInfo(NdProductAuthInfo productAuthInfo) {
		this.productAuthInfo = productAuthInfo;
	}
}
