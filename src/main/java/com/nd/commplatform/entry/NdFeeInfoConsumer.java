package com.nd.commplatform.entry;

/**
 * Limits of a consumable product.
 */
public class NdFeeInfoConsumer {
	/**
	 * The array is stored and returned as is, not copied, so changes made by the caller show
	 * through.
	 */
	private String[] limitTimePeriod;
	private int buyLimitPerUser;
	private int stockCount;

	public String[] getLimitTimePeriod() {
		return limitTimePeriod;
	}

	public void setLimitTimePeriod(String[] limitTimePeriod) {
		this.limitTimePeriod = limitTimePeriod;
	}

	public int getBuyLimitPerUser() {
		return buyLimitPerUser;
	}

	public void setBuyLimitPerUser(int buyLimitPerUser) {
		this.buyLimitPerUser = buyLimitPerUser;
	}

	public int getStockCount() {
		return stockCount;
	}

	public void setStockCount(int stockCount) {
		this.stockCount = stockCount;
	}
}
