package com.nd.commplatform.entry;

/**
 * Number of new apps since a time.
 */
public class NdNewAppCount {
	/**
	 * A time string as sent; count is the number of new apps up to that time.
	 */
	private String upToTime;
	private int count;

	public String getUpToTime() {
		return upToTime;
	}

	public void setUpToTime(String upToTime) {
		this.upToTime = upToTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
