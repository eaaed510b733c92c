package com.nd.commplatform.entry;

/**
 * Conditions of an advanced user search.
 */
public class NdAdvanceSearch {
	/**
	 * Both bounds default to 0, and nothing here checks that ageBegin is not above ageEnd.
	 */
	private int ageBegin;
	private int ageEnd;
	/**
	 * Null until set.
	 */
	private NdSex sex;
	private String province;
	private String city;

	public int getAgeBegin() {
		return ageBegin;
	}

	public void setAgeBegin(int ageBegin) {
		this.ageBegin = ageBegin;
	}

	public int getAgeEnd() {
		return ageEnd;
	}

	public void setAgeEnd(int ageEnd) {
		this.ageEnd = ageEnd;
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
}
