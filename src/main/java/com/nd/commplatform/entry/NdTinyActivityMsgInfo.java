package com.nd.commplatform.entry;

/**
 * One activity message of a friend in an app.
 */
public class NdTinyActivityMsgInfo {
	/**
	 * Setters only; the fields are written here and not read back through this class.
	 */
	private String msgId;
	private NdMsgContent msgContent;
	private String sendTime;

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setMsgContent(NdMsgContent msgContent) {
		this.msgContent = msgContent;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
}
