package com.nd.commplatform.request;

/**
 * Holds one response body and its content type. The byte array is stored and returned as given,
 * without copying.
 */
public class ResponseBuffer {
	
	private byte[] data;
	private String contentType;
	
	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}
	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	/**
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

}
