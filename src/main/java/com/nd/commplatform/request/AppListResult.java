/*
 * Holds one page of application listings: a list of AppSummary entries and a cursor string, both
 * set and read through plain accessors with no checks.
 */
package com.nd.commplatform.request;

import java.util.List;

public class AppListResult {
	private List<AppSummary> apps;
	private String cursor;

	public List<AppSummary> getApps() {
		return this.apps;
	}

	public void setApps(List<AppSummary> paramList) {
		this.apps = paramList;
	}

	public String getCursor() {
		return this.cursor;
	}

	public void setCursor(String paramString) {
		this.cursor = paramString;
	}
}
