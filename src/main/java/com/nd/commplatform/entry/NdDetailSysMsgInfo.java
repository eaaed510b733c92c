package com.nd.commplatform.entry;

/**
 * A system message with its title.
 */
public class NdDetailSysMsgInfo {
	private String msgId;
	/**
	 * Title and content are both NdMsgContent, so each carries its own tag list.
	 */
	private NdMsgContent msgTitle;
	private NdMsgContent msgContent;

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setMsgTitle(NdMsgContent msgTitle) {
		this.msgTitle = msgTitle;
	}

	public void setMsgContent(NdMsgContent msgContent) {
		this.msgContent = msgContent;
	}
}
