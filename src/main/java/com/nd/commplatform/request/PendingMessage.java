/*
 * Holds a sender, a receiver and an integer priority as plain mutable fields with getters and
 * setters. Nothing is validated, so the strings stay null and the priority stays 0 until set.
 */
package com.nd.commplatform.request;

public class PendingMessage {
	private String sender;
	private String receiver;
	private int priority;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @return {@link #sender}
	 */
	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * @return {@link #receiver}
	 */
	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

}
