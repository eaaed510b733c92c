/*
 * Holds a title, a summary, a count and a url as plain mutable fields with no checks. The strings
 * start as null and the count as 0 until set.
 */
package com.nd.commplatform.request;

public class MessageInfo {
	private String title;
	private String summary;
	private int count;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}


	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @return {@link #url}
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
