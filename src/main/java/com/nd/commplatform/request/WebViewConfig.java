/*
 * Holds settings for showing a web page, namely its URL, its title, and whether it is visible and
 * refreshes automatically, as plain fields with no validation.
 */
package com.nd.commplatform.request;

public class WebViewConfig {
	private boolean autoRefresh;
	private boolean visible;
	private String title;
	private String url;

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String paramString) {
		this.url = paramString;
	}

	public boolean isAutoRefresh() {
		return this.autoRefresh;
	}

	public void setAutoRefresh(boolean paramBoolean) {
		this.autoRefresh = paramBoolean;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(boolean paramBoolean) {
		this.visible = paramBoolean;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String paramString) {
		this.title = paramString;
	}
}
