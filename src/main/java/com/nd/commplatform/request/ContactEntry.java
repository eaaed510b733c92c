/*
 * Holds an owner, a location, an integer level and a remark as plain mutable fields with getters
 * and setters. Nothing is validated, so the strings stay null and the level stays 0 until set.
 */
package com.nd.commplatform.request;

public class ContactEntry {
	private String owner;
	private String location;
	private int level;
	private String remark;

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @return {@link #owner}
	 */
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * @return {@link #location}
	 */
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @return {@link #level}
	 */
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
