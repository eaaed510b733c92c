package com.nd.commplatform.entry;

/**
 * A product category.
 */
public class NdCateInfo {
	/**
	 * Both start null. The id is a string, not a number.
	 */
	private String cateId;
	private String cateName;

	public String getCateId() {
		return cateId;
	}

	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	public String getCateName() {
		return cateName;
	}

	public void setCateName(String cateName) {
		this.cateName = cateName;
	}
}
