package com.nd.commplatform.entry;

/**
 * One entry of the consume record.
 */
public class NdPayRecord {
	private String serial;
	private String appName;
	/**
	 * Time is kept as the string received; no format is parsed or checked.
	 */
	private String time;
	private String productName;
	/**
	 * count and pay91Bean are stored as given; nothing checks them for zero or sign.
	 */
	private int count;
	private double pay91Bean;

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getPay91Bean() {
		return pay91Bean;
	}

	public void setPay91Bean(double pay91Bean) {
		this.pay91Bean = pay91Bean;
	}
}
