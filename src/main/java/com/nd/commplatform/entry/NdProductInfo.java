package com.nd.commplatform.entry;

/**
 * A product of the app's shop.
 */
public class NdProductInfo extends NdBaseProductInfo {
	private String productName;
	private String cateId;
	/**
	 * checkSum is held as received; this class never computes or checks it.
	 */
	private String checkSum;
	private String unit;
	/**
	 * Original and sale price are separate doubles; nothing here requires the sale price to be at
	 * most the original.
	 */
	private double orignPrice;
	private double salePrice;
	/**
	 * feeInfo stays null until set.
	 */
	private NdFeeInfo feeInfo;

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getCateId() {
		return cateId;
	}

	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getOrignPrice() {
		return orignPrice;
	}

	public void setOrignPrice(double orignPrice) {
		this.orignPrice = orignPrice;
	}

	public double getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(double salePrice) {
		this.salePrice = salePrice;
	}

	public NdFeeInfo getFeeInfo() {
		return feeInfo;
	}

	public void setFeeInfo(NdFeeInfo feeInfo) {
		this.feeInfo = feeInfo;
	}
}
