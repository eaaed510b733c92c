/*
 * Holds a name, a label, a timeout and an extra string as plain mutable fields.
 */
package com.nd.commplatform.request;

public class TimedRecord {
	private String name;
	private String label;
	private long timeout;
	private String extra;

	public TimedRecord() {
		// The default timeout is Integer.MAX_VALUE widened to long, which is 2147483647 and not
		// Long.MAX_VALUE.
		timeout = Integer.MAX_VALUE;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
