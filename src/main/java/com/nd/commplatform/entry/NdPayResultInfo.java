package com.nd.commplatform.entry;

/**
 * Result of an order: whether it is paid and what was bought.
 */
public class NdPayResultInfo {
	/**
	 * success is false by default, so a result never filled in reads as not paid.
	 */
	private boolean success;
	private String orderSerial;
	/**
	 * goodsCount defaults to 0 and the strings to null until their setters are called.
	 */
	private int goodsCount;
	private String goodsId;
	private String goodsName;
	private String payDescription;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getOrderSerial() {
		return orderSerial;
	}

	public void setOrderSerial(String orderSerial) {
		this.orderSerial = orderSerial;
	}

	public int getGoodsCount() {
		return goodsCount;
	}

	public void setGoodsCount(int goodsCount) {
		this.goodsCount = goodsCount;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getPayDescription() {
		return payDescription;
	}

	public void setPayDescription(String payDescription) {
		this.payDescription = payDescription;
	}
}
