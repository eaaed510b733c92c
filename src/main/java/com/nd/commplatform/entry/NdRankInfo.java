package com.nd.commplatform.entry;

/**
 * A leaderboard of an app.
 */
public class NdRankInfo {
	/**
	 * All fields are strings that stay null until set.
	 */
	private String leaderBoardId;
	private String leaderBoardName;
	/**
	 * checkSum is stored as received and never checked by this class.
	 */
	private String checkSum;
	private String description;

	public String getLeaderBoardId() {
		return leaderBoardId;
	}

	public void setLeaderBoardId(String leaderBoardId) {
		this.leaderBoardId = leaderBoardId;
	}

	public String getLeaderBoardName() {
		return leaderBoardName;
	}

	public void setLeaderBoardName(String leaderBoardName) {
		this.leaderBoardName = leaderBoardName;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
