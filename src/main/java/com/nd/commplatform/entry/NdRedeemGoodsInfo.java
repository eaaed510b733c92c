package com.nd.commplatform.entry;

/**
 * Goods got for a redeem code.
 */
public class NdRedeemGoodsInfo {
	/**
	 * Only setters exist, so these fields are written but never read back through this class.
	 */
	private String code;
	private String userId;
	private String goodsId;
	private int goodsCount;

	public void setCode(String code) {
		this.code = code;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public void setGoodsCount(int goodsCount) {
		this.goodsCount = goodsCount;
	}
}
