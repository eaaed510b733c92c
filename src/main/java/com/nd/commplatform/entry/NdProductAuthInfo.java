package com.nd.commplatform.entry;

/**
 * What a purchase allows: uses left and the period it is valid.
 */
public class NdProductAuthInfo {
	/**
	 * remainCnt is stored as given with no range check; the times stay unparsed strings.
	 */
	private int remainCnt;
	private String startTime;
	private String endTime;
	/**
	 * false until set, so an info never filled in reads as not usable on this device.
	 */
	private boolean usableOnCurrentDevice;

	public int getRemainCnt() {
		return remainCnt;
	}

	public void setRemainCnt(int remainCnt) {
		this.remainCnt = remainCnt;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public boolean isUsableOnCurrentDevice() {
		return usableOnCurrentDevice;
	}

	public void setUsableOnCurrentDevice(boolean usableOnCurrentDevice) {
		this.usableOnCurrentDevice = usableOnCurrentDevice;
	}
}
