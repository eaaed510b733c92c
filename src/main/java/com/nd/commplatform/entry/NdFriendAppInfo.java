package com.nd.commplatform.entry;

/**
 * An app a friend plays, with the friend's grade and opinion.
 */
public class NdFriendAppInfo {
	private NdBaseAppInfo appInfo;
	private String desc;
	/**
	 * A plain int with no range check; the opinion is the friend's free text.
	 */
	private int grade;
	private String opinion;

	public NdBaseAppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(NdBaseAppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}
}
