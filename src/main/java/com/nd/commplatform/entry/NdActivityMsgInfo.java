package com.nd.commplatform.entry;

/**
 * A friend's activity message.
 */
public class NdActivityMsgInfo {
	private NdUserMsgInfo userMsg;
	private int type;

	public NdUserMsgInfo getUserMsg() {
		return userMsg;
	}

	public void setUserMsg(NdUserMsgInfo userMsg) {
		this.userMsg = userMsg;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
