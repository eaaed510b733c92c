package com.nd.commplatform.request;

/**
 * The texts a description view shows for one value: the title as the description and the subtitle
 * below it. A subclass gives either the title and subtitle, or the description and icon url,
 * which stand in for them.
 */
public abstract class DescriptionItem<T> {
	protected T value;

	public DescriptionItem(T value) {
		this.value = value;
	}

	/**
	 * Unless overridden, the title is the description and the subtitle the icon url; with neither
	 * overridden both are null.
	 */
	protected String getTitle() {
		return getDescription();
	}

	protected String getSubtitle() {
		return getIconUrl();
	}

	protected String getDescription() {
		return null;
	}

	protected String getIconUrl() {
		return null;
	}
}
