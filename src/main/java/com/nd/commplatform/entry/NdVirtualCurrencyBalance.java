package com.nd.commplatform.entry;

/**
 * Balance in a virtual currency.
 */
public class NdVirtualCurrencyBalance {
	/**
	 * A boxed Double, so balance is null when unset; unboxing it then throws NullPointerException.
	 */
	private Double balance;
	private NdVirtualCurrency currency;

	public Double getBalance() {
		return balance;
	}

	public void setBalance(Double balance) {
		this.balance = balance;
	}

	public NdVirtualCurrency getCurrency() {
		return currency;
	}

	public void setCurrency(NdVirtualCurrency currency) {
		this.currency = currency;
	}
}
