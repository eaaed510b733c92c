package com.nd.commplatform.entry;

/**
 * How a product is charged.
 */
public class NdFeeInfo {
	private int feeType;
	/**
	 * The subscription terms and the consumable terms may both be set. Nothing here ties them to
	 * feeType, and each stays null until set.
	 */
	private NdFeeInfoSubscribe feeInfoSubscribe;
	private NdFeeInfoConsumer feeInfoConsumer;
	private NdVirtualCurrency.NdVirtualCurrencyType virtualCurrencyType;
	/**
	 * False by default, so a product counts as usable on any device unless this is set.
	 */
	private boolean usableOnlyOnPurchasedDevice;

	public int getFeeType() {
		return feeType;
	}

	public void setFeeType(int feeType) {
		this.feeType = feeType;
	}

	public NdFeeInfoSubscribe getFeeInfoSubscribe() {
		return feeInfoSubscribe;
	}

	public void setFeeInfoSubscribe(NdFeeInfoSubscribe feeInfoSubscribe) {
		this.feeInfoSubscribe = feeInfoSubscribe;
	}

	public NdFeeInfoConsumer getFeeInfoConsumer() {
		return feeInfoConsumer;
	}

	public void setFeeInfoConsumer(NdFeeInfoConsumer feeInfoConsumer) {
		this.feeInfoConsumer = feeInfoConsumer;
	}

	public NdVirtualCurrency.NdVirtualCurrencyType getVirtualCurrencyType() {
		return virtualCurrencyType;
	}

	public void setVirtualCurrencyType(NdVirtualCurrency.NdVirtualCurrencyType virtualCurrencyType) {
		this.virtualCurrencyType = virtualCurrencyType;
	}

	public boolean isUsableOnlyOnPurchasedDevice() {
		return usableOnlyOnPurchasedDevice;
	}

	public void setUsableOnlyOnPurchasedDevice(boolean usableOnlyOnPurchasedDevice) {
		this.usableOnlyOnPurchasedDevice = usableOnlyOnPurchasedDevice;
	}
}
