package com.nd.commplatform.entry;

/**
 * A virtual currency: the platform's own (BEAN91) or one the app defines (CUSTOM).
 */
public class NdVirtualCurrency {
	private NdVirtualCurrencyType type;
	private String name;
	/**
	 * ratio is an int with no meaning given here; it is 0 until set.
	 */
	private int ratio;
	private String unit;

	public NdVirtualCurrencyType getType() {
		return type;
	}

	public void setType(NdVirtualCurrencyType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRatio() {
		return ratio;
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public enum NdVirtualCurrencyType {
		/**
		 * Reordering these constants changes their ordinal values.
		 */
		BEAN91, CUSTOM
	}
}
