package com.nd.commplatform.request;

import com.nd.commplatform.uap.widget.NdActivityDescriptionExtView;

/**
 * Binds a DescriptionItem to a description view: the title becomes the linkified description and
 * the subtitle the extra line.
 */
public class DescriptionBinder {
	protected NdActivityDescriptionExtView view;
	protected DescriptionItem<?> item;

	public DescriptionBinder(NdActivityDescriptionExtView view, DescriptionItem<?> item) {
		this.view = view;
		this.item = item;
	}

	/**
	 * A missing title is shown as an empty description.
	 */
	public void bindView() {
		String title = item.getTitle();
		view.setDescription(null == title ? "" : title);
		// The subtitle is passed as it is, null included, unlike the title.
		view.extraView.setText(item.getSubtitle());
	}
}
