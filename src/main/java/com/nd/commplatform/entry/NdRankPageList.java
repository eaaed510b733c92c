package com.nd.commplatform.entry;

/**
 * A page of a leaderboard; also holds the player's own entry (t) and the share text (extras).
 */
public class NdRankPageList<T> extends NdPageList<T> {
	/**
	 * The player's own entry is held apart from the page items and may be null.
	 */
	private T t;
	private String extras;

	public T getT() {
		return t;
	}

	public void setT(T t) {
		this.t = t;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}
}
