/*
 * Holds a name, a label and an integer index as plain mutable fields. The strings start as null
 * and the index as 0 until set.
 */
package com.nd.commplatform.request;

public class TitledItem {
	private String name;
	private String label;
	private int index;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
