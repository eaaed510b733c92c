package com.nd.commplatform.entry;

import com.nd.commplatform.request.TagItem;

import java.util.List;

/**
 * A piece of a message's content (see {@link NdMsgContent}): plain text has command id 0; a tag
 * with a command id and parameters is an action the message screens offer.
 */
public class NdTag extends TagItem {
	/**
	 * params is null when never set.
	 */
	private List<String> params;

	public List<String> getParams() {
		return params;
	}

	public void setParams(List<String> params) {
		this.params = params;
	}

	public boolean isAction() {
		// cmdId comes from TagItem; any nonzero id, negative included, counts as an action.
		return cmdId != 0;
	}
}
