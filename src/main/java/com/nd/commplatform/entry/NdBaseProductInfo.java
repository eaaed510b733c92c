package com.nd.commplatform.entry;

/**
 * Id and description of a product.
 */
public class NdBaseProductInfo {
	/**
	 * A string, like productId in NdBuyInfo.
	 */
	private String productId;
	private String desc;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
