package com.nd.commplatform.entry;

/**
 * One message of a conversation.
 */
public class NdTinyMsgInfo {
	/**
	 * msgId has a setter but no getter; the other fields stay null until set.
	 */
	private String msgId;
	private String uin;
	private NdMsgContent msgContent;
	private String sendTime;

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getUin() {
		return uin;
	}

	public void setUin(String uin) {
		this.uin = uin;
	}

	public NdMsgContent getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(NdMsgContent msgContent) {
		this.msgContent = msgContent;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
}
