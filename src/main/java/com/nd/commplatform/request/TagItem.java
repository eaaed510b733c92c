/*
 * Holds a command id, a display text, a tag string, a weight and an extra string. The fields are
 * public, so code can read and write them directly as well as through the getters and setters, and
 * none of these paths does any checks.
 */
package com.nd.commplatform.request;

public class TagItem {
	public int cmdId;
	public String displayText;
	public String tag;
	public double weight;
	public String extra;

	public int getCmdId() {
		return cmdId;
	}

	public void setCmdId(int cmdId) {
		this.cmdId = cmdId;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
