package com.nd.commplatform.entry;

/**
 * Service provider of an app.
 */
public class NdAppServProInfo {
	private String merchant;
	/**
	 * Kept as a string so that leading zeros and symbols survive.
	 */
	private String servicePhone;

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public String getServicePhone() {
		return servicePhone;
	}

	public void setServicePhone(String servicePhone) {
		this.servicePhone = servicePhone;
	}
}
