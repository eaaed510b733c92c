package com.nd.commplatform.entry;

/**
 * A friend's activity message.
 */
public class NdActivityMsgInfo {
	private NdUserMsgInfo userMsg;
	/**
	 * A plain int; no values are checked here.
	 */
	private int type;

	public void setUserMsg(NdUserMsgInfo userMsg) {
		this.userMsg = userMsg;
	}

	public void setType(int type) {
		this.type = type;
	}
}
