package com.nd.commplatform.entry;

/**
 * A user of a third-party platform that can be invited.
 */
public class ThirdPlatformUserInfo {
	private String id;
	private String nickName;
	private String iconUrl;
	/**
	 * invite is false until set; id, nickName and iconUrl stay null.
	 */
	private boolean invite;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public boolean isInvite() {
		return invite;
	}

	public void setInvite(boolean invite) {
		this.invite = invite;
	}
}
