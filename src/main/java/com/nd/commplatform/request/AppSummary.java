/*
 * Carries an application's name, id and version, and lets it pass through an Android Parcel by
 * writing and reading the three strings in one fixed order.
 */
package com.nd.commplatform.request;

import android.os.Parcel;
import android.os.Parcelable;

public class AppSummary implements Parcelable {
	private String appName;
	private String appId;
	private String version;
	/**
	 * Rebuilds an AppSummary by reading name, id, then version, the same order writeToParcel
	 * writes them; changing one order without the other would swap fields.
	 */
	public static final Parcelable.Creator<AppSummary> CREATOR = new Parcelable.Creator<AppSummary>() {
		public AppSummary fromParcel(Parcel paramParcel) {
			AppSummary localAppSummary = new AppSummary();
			localAppSummary.setAppName(paramParcel.readString());
			localAppSummary.setAppId(paramParcel.readString());
			localAppSummary.setVersion(paramParcel.readString());
			return localAppSummary;
		}

		public AppSummary[] createArray(int paramInt) {
			return null;
		}

		public AppSummary createFromParcel(Parcel paramParcel) {
			return fromParcel(paramParcel);
		}

		public AppSummary[] newArray(int paramInt) {
			return createArray(paramInt);
		}
	};

	public String getAppName() {
		return this.appName;
	}

	public void setAppName(String paramString) {
		this.appName = paramString;
	}

	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String paramString) {
		this.appId = paramString;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String paramString) {
		this.version = paramString;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The flags argument is ignored; the three strings go out in the order CREATOR reads them
	 * back.
	 */
	public void writeToParcel(Parcel paramParcel, int paramInt) {
		paramParcel.writeString(getAppName());
		paramParcel.writeString(getAppId());
		paramParcel.writeString(getVersion());
	}
}
