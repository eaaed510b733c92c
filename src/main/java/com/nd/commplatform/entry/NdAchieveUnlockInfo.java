package com.nd.commplatform.entry;

/**
 * An achievement to unlock, with the value reached.
 */
public class NdAchieveUnlockInfo {
	private String achievementId;
	/**
	 * An int here, while NdAppAchieveInfo keeps its current value as a string, so convert when
	 * moving between the two.
	 */
	private int currentValue;
	private String displayText;

	public String getAchievementId() {
		return achievementId;
	}

	public void setAchievementId(String achievementId) {
		this.achievementId = achievementId;
	}

	public int getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(int currentValue) {
		this.currentValue = currentValue;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}
}
