package com.nd.commplatform.entry;

/**
 * A system message sent by an app.
 */
public class NdSysMsgInfo {
	/**
	 * msgId has only a setter.
	 */
	private String msgId;
	private NdBaseAppInfo appInfo;
	private NdMsgContent msgContent;
	private String sendTime;
	/**
	 * status is false until set; this class gives it no further meaning.
	 */
	private boolean status;

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public NdBaseAppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(NdBaseAppInfo appInfo) {
		this.appInfo = appInfo;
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

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
