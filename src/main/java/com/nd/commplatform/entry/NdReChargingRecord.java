package com.nd.commplatform.entry;

/**
 * One entry of the recharge record.
 */
public class NdReChargingRecord {
	private String time;
	private String serial;
	private String type;
	private float beanAmount;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * serial has only a setter.
	 */
	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public float getBeanAmount() {
		return beanAmount;
	}

	public void setBeanAmount(double beanAmount) {
		// The amount is narrowed to float and loses precision: 0.1 is kept as about 0.1000000015.
		this.beanAmount = (float) beanAmount;
	}
}
