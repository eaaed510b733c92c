package com.nd.commplatform.entry;

/**
 * Terms of a subscription product.
 */
public class NdFeeInfoSubscribe {
	/**
	 * Both are plain ints, 0 until set, and no range is checked.
	 */
	private int authCntPerGoods;
	private int timeLong;

	public int getAuthCntPerGoods() {
		return authCntPerGoods;
	}

	public void setAuthCntPerGoods(int authCntPerGoods) {
		this.authCntPerGoods = authCntPerGoods;
	}

	public int getTimeLong() {
		return timeLong;
	}

	public void setTimeLong(int timeLong) {
		this.timeLong = timeLong;
	}
}
