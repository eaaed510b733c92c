package com.nd.commplatform.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An order the game places: serial, product, prices, count and description. Passed to the pay
 * screens as the intent extra "productInfo".
 */
public class NdBuyInfo implements Parcelable {
	private String serial;
	private String productId;
	private String productName;
	/**
	 * Prices are doubles, so 0.1 + 0.2 gives 0.30000000000000004. Round before showing or
	 * comparing amounts.
	 */
	private double productPrice;
	private double productOrginalPrice;
	private int count;
	private String payDescription;
	/**
	 * createFromParcel must read in exactly the order writeToParcel writes: serial, productId,
	 * productName, price, original price, count, description. Adding or moving a field means
	 * changing both methods.
	 */
	public static final Parcelable.Creator<NdBuyInfo> CREATOR = new Parcelable.Creator<NdBuyInfo>() {
		public NdBuyInfo createFromParcel(Parcel in) {
			NdBuyInfo info = new NdBuyInfo();
			info.setSerial(in.readString());
			info.setProductId(in.readString());
			info.setProductName(in.readString());
			info.setProductPrice(in.readDouble());
			info.setProductOrginalPrice(in.readDouble());
			info.setCount(in.readInt());
			info.setPayDescription(in.readString());
			return info;
		}

		public NdBuyInfo[] newArray(int size) {
			return new NdBuyInfo[size];
		}
	};

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public double getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(double productPrice) {
		this.productPrice = productPrice;
	}

	public double getProductOrginalPrice() {
		return productOrginalPrice;
	}

	public void setProductOrginalPrice(double productOrginalPrice) {
		this.productOrginalPrice = productOrginalPrice;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getPayDescription() {
		return payDescription;
	}

	public void setPayDescription(String payDescription) {
		this.payDescription = payDescription;
	}

	/**
	 * 0 because no file descriptors are written.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * writeString accepts null and reads it back as null, so unset strings survive the trip.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serial);
		out.writeString(productId);
		out.writeString(productName);
		out.writeDouble(productPrice);
		out.writeDouble(productOrginalPrice);
		out.writeInt(count);
		out.writeString(payDescription);
	}
}
