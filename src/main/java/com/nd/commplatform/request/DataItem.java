/*
 * Holds a nullable item of type T behind abstract accessors that subclasses implement for one
 * concrete item type. The final Safe methods and updateCheckSum first check for a null item and
 * then return null or do nothing, so the abstract methods only run while an item is set.
 */
package com.nd.commplatform.request;

public abstract class DataItem<T> {
	protected T item;

	public void setItem(T item) {
		this.item = item;
	}

	public T getItem() {
		return this.item;
	}

	protected boolean isItemEmpty() {
		return null == this.item;
	}

	abstract public String getUin();

	abstract public String getCheckSum();

	abstract public void setCheckSum(String checkSum);

	abstract public String getNickName();

	abstract public CharSequence getDisplayText();

	public final String getUinSafe() {
		if (isItemEmpty()) {
			return null;
		} else {
			return getUin();
		}
	}

	public final String getCheckSumSafe() {
		if (isItemEmpty()) {
			return null;
		} else {
			return getCheckSum();
		}
	}

	public final void updateCheckSum(String checkSum) {
		if (isItemEmpty()) {
			return;
		} else {
			setCheckSum(checkSum);
		}
	}

	public final CharSequence getNickNameSafe() {
		if (isItemEmpty()) {
			return null;
		} else {
			return getNickName();
		}
	}

	public final CharSequence getDisplayTextSafe() {
		if (isItemEmpty()) {
			return null;
		} else {
			return getDisplayText();
		}
	}
}
