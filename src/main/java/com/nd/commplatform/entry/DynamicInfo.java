package com.nd.commplatform.entry;

/**
 * A friend's dynamic (news feed entry).
 */
public class DynamicInfo {
	private String msgId;
	private String uin;
	private String nickName;
	private String checksum;
	private int type;
	/**
	 * Setting the content on NdMsgContent also splits the text into tags.
	 */
	private NdMsgContent msgContent;
	/**
	 * Kept as the server's string; no parsing or time zone handling happens here.
	 */
	private String sendTime;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getUin() {
		return uin;
	}

	public void setUin(String uin) {
		this.uin = uin;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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
