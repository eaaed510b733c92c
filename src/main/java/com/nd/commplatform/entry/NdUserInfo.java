package com.nd.commplatform.entry;

import android.content.Context;
import com.nd.commplatform.widget.AreaCsv;

/**
 * A user's profile. Province and city are area codes.
 */
public class NdUserInfo {
	private String uin;
	private String nickName;
	private String emotion;
	private String checkSum;
	/**
	 * sex may be null as well as NdSex.NULL.
	 */
	private NdSex sex;
	/**
	 * The birth date parts are separate strings and are never checked to form a real date.
	 */
	private String bornYear;
	private String bornMonth;
	private String bornDay;
	private String trueName;
	private String province;
	private String city;
	/**
	 * point is held as a string, not a number.
	 */
	private String point;

	public String getUin() {
		return uin;
	}

	public void setUin(String uin) {
		this.uin = uin;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getEmotion() {
		return emotion;
	}

	public void setEmotion(String emotion) {
		this.emotion = emotion;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public NdSex getSex() {
		return sex;
	}

	public void setSex(NdSex sex) {
		this.sex = sex;
	}

	public String getBornYear() {
		return bornYear;
	}

	public void setBornYear(String bornYear) {
		this.bornYear = bornYear;
	}

	public String getBornMonth() {
		return bornMonth;
	}

	public void setBornMonth(String bornMonth) {
		this.bornMonth = bornMonth;
	}

	public String getBornDay() {
		return bornDay;
	}

	public void setBornDay(String bornDay) {
		this.bornDay = bornDay;
	}

	public String getTrueName() {
		return trueName;
	}

	public void setTrueName(String trueName) {
		this.trueName = trueName;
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

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	/**
	 * Name of the province, looked up from its area code.
	 */
	public String getProvinceName(Context context) {
		// The lookup takes the stored area code, not a name; what a null or unknown code yields
		// depends on AreaCsv. getInstance(context) is called on every lookup.
		return AreaCsv.getInstance(context).getName(province);
	}

	/**
	 * Name of the city, looked up from its area code.
	 */
	public String getCityName(Context context) {
		return AreaCsv.getInstance(context).getName(city);
	}
}
