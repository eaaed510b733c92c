package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdTag;
import com.nd.commplatform.widget.NdFrameInnerContent;

/**
 * Base class of the actions built from the tags of a {@link MessageModel}.
 */
public abstract class TagAction {
	/**
	 * Both fields are stored as given; a null tag makes getDescription and getActionId throw.
	 */
	protected MessageModel model;
	protected NdTag tag;

	public TagAction(MessageModel model, NdTag tag) {
		this.model = model;
		this.tag = tag;
	}

	/**
	 * Apply the action on the given view.
	 * 
	 * @param view
	 */
	public abstract void execute(NdFrameInnerContent view);

	/**
	 * @return Display text of the tag
	 */
	public String getDescription() {
		return tag.getDisplayText();
	}

	/**
	 * @return The command id of the tag
	 */
	public int getActionId() {
		return tag.getCmdId();
	}
}
