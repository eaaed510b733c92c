package com.nd.commplatform.entry;

/**
 * Latest message of a conversation with a user.
 */
public class NdUserMsgInfo {
	/**
	 * msgId is write-only here.
	 */
	private String msgId;
	private NdBaseUserInfo userInfo;
	private String sendTime;
	private NdMsgContent msgContent;
	private boolean status;
	/**
	 * newCount has a setter only and defaults to 0; status defaults to false.
	 */
	private int newCount;

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public NdBaseUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(NdBaseUserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public NdMsgContent getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(NdMsgContent msgContent) {
		this.msgContent = msgContent;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}
}
