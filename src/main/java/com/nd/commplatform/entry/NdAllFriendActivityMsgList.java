package com.nd.commplatform.entry;

/**
 * A page of friends' activity messages and the counts of new messages.
 */
public class NdAllFriendActivityMsgList {
	private NdPageList<NdActivityMsgInfo> pageList;
	/**
	 * Two separate counters, one for new friend messages and one for new system messages, both 0
	 * until set.
	 */
	private int newMsgCount;
	private int newSysMsgCount;

	public void setPageList(NdPageList<NdActivityMsgInfo> pageList) {
		this.pageList = pageList;
	}

	public void setNewMsgCount(int newMsgCount) {
		this.newMsgCount = newMsgCount;
	}

	public void setNewSysMsgCount(int newSysMsgCount) {
		this.newSysMsgCount = newSysMsgCount;
	}
}
