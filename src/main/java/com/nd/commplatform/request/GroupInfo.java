/*
 * Holder pairing a title with two independent lists, PendingMessage groups and ContactEntry
 * entries; each field is set and read on its own, and nothing ties the two lists together.
 */
package com.nd.commplatform.request;

import java.util.List;

public class GroupInfo {

	private List<PendingMessage> groups;
	private String title;

	public List<PendingMessage> getGroups() {
		return groups;
	}

	public void setGroups(List<PendingMessage> groups) {
		this.groups = groups;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private List<ContactEntry> entries;

	public void setEntries(List<ContactEntry> entries) {
		this.entries = entries;
	}

	public List<ContactEntry> getEntries() {
		return this.entries;
	}
}
