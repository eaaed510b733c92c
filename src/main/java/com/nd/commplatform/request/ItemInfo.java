/*
 * Plain value holder for one item's name, description and integer code; the code stays 0 until
 * setCode is called.
 */
package com.nd.commplatform.request;

public class ItemInfo {
	private String name;
	private String description;
	private int code;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
