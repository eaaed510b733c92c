package com.nd.commplatform.request;

/**
 * One recorded statistics event.
 */
public class AnalyticsEvent {
	/**
	 * Every field starts at 0 until it is set. The setters take any value without checks.
	 */
	private int resId;
	private int statType;
	private long time;
	private int position;
	private int netmode;

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public int getStatType() {
		return statType;
	}

	public void setStatType(int statType) {
		this.statType = statType;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getNetmode() {
		return netmode;
	}

	public void setNetmode(int netmode) {
		this.netmode = netmode;
	}
}
