package com.nd.commplatform.request;

/**
 * A DescriptionItem that also names an icon: its id, the checksum of the copy held (getCheckSum),
 * and where a newly loaded checksum is kept.
 */
public abstract class IconItem<T> extends DescriptionItem<T> {

	public IconItem(T value) {
		super(value);
	}

	/**
	 * null when the value has no single icon; then no icon is loaded.
	 */
	protected abstract String getIconId();

	protected abstract String getCheckSum();

	/**
	 * Called with the checksum of a newly loaded icon, so getCheckSum describes the copy now held.
	 */
	protected abstract void setCheckSum(String checkSum);
}
