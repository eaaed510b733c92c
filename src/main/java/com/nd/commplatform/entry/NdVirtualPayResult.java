package com.nd.commplatform.entry;

/**
 * Result of a pay in virtual currency.
 */
public class NdVirtualPayResult {
	/**
	 * canBuy is false, errorCode 0 and the strings null until set.
	 */
	private boolean canBuy;
	private int errorCode;
	private String errDesc;
	private String orderSerial;

	public boolean isCanBuy() {
		return canBuy;
	}

	public void setCanBuy(boolean canBuy) {
		this.canBuy = canBuy;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrDesc() {
		return errDesc;
	}

	public void setErrDesc(String errDesc) {
		this.errDesc = errDesc;
	}

	public String getOrderSerial() {
		return orderSerial;
	}

	public void setOrderSerial(String orderSerial) {
		this.orderSerial = orderSerial;
	}
}
