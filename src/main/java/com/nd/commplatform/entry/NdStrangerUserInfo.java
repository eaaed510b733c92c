package com.nd.commplatform.entry;

/**
 * A user found by a search: base info plus sex, area, age and online status.
 */
public class NdStrangerUserInfo {
	private NdBaseUserInfo baseUserInfo;
	/**
	 * sex is null until set, apart from NdSex.NULL for a sex not given; callers may see either.
	 */
	private NdSex sex;
	private String province;
	private String city;
	private int age;
	/**
	 * age and onlineStatus default to 0; no status values are defined here.
	 */
	private int onlineStatus;

	public NdBaseUserInfo getBaseUserInfo() {
		return baseUserInfo;
	}

	public void setBaseUserInfo(NdBaseUserInfo baseUserInfo) {
		this.baseUserInfo = baseUserInfo;
	}

	public NdSex getSex() {
		return sex;
	}

	public void setSex(NdSex sex) {
		this.sex = sex;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(int onlineStatus) {
		this.onlineStatus = onlineStatus;
	}
}
