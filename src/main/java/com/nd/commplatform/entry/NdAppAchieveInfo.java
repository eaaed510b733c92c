package com.nd.commplatform.entry;

/**
 * An achievement of an app and whether the user has unlocked it.
 */
public class NdAppAchieveInfo {
	private String achievementId;
	private String achievementName;
	private String description;
	private String checkSum;
	private String displayText;
	private String updateTime;
	/**
	 * Both values are strings, so parse them before comparing. Compared as text, "3" sorts after
	 * "10".
	 */
	private String currentValue;
	private String completValue;
	/**
	 * False by default, so an achievement reads as locked until the setter runs.
	 */
	private boolean unlock;

	public String getAchievementId() {
		return achievementId;
	}

	public void setAchievementId(String achievementId) {
		this.achievementId = achievementId;
	}

	public String getAchievementName() {
		return achievementName;
	}

	public void setAchievementName(String achievementName) {
		this.achievementName = achievementName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	public String getCompletValue() {
		return completValue;
	}

	public void setCompletValue(String completValue) {
		this.completValue = completValue;
	}

	public boolean isUnlock() {
		return unlock;
	}

	public void setIsUnlock(boolean unlock) {
		this.unlock = unlock;
	}
}
