package com.nd.commplatform.entry;

/**
 * A score to submit to a leaderboard.
 */
public class NdUploadRankInfo {
	private String leaderBoardId;
	/**
	 * Scores are int; nothing here keeps lowScore at most currentScore or currentScore at most
	 * highScore.
	 */
	private int currentScore;
	private int highScore;
	private int lowScore;
	/**
	 * displayText stays null until set.
	 */
	private String displayText;

	public String getLeaderBoardId() {
		return leaderBoardId;
	}

	public void setLeaderBoardId(String leaderBoardId) {
		this.leaderBoardId = leaderBoardId;
	}

	public int getCurrentScore() {
		return currentScore;
	}

	public void setCurrentScore(int currentScore) {
		this.currentScore = currentScore;
	}

	public int getHighScore() {
		return highScore;
	}

	public void setHighScore(int highScore) {
		this.highScore = highScore;
	}

	public int getLowScore() {
		return lowScore;
	}

	public void setLowScore(int lowScore) {
		this.lowScore = lowScore;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}
}
