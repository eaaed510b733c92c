package com.nd.commplatform.entry;

/**
 * One user's entry in a leaderboard.
 */
public class NdUserRankInfo extends NdBaseUserInfo {
	/**
	 * score and userRank are strings, so sorting them compares text: "10" comes before "9".
	 */
	private String score;
	private String userRank;
	private String updateTime;
	private String displayText;

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getUserRank() {
		return userRank;
	}

	public void setUserRank(String userRank) {
		this.userRank = userRank;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}
}
