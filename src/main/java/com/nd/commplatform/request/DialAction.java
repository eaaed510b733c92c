/*
 * Turns a command-2 tag into an action that opens a game view for the application id held in the
 * tag's first param. The id is read once, in the constructor. execute does nothing when the id is
 * missing, and the description wraps the tag's display text in the dial format string.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdTag;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

/**
 * Action for tags with command id 2; uses the first param of the
 * {@link NdTag}.
 */
public class DialAction extends TagAction {
	private String appId;

	public DialAction(MessageModel model, NdTag tag) {
		super(model, tag);
		loadParam();
	}

	@Override
	public void execute(NdFrameInnerContent view) {
		if (null == this.appId) {
			return;
		}
		UserProfileLauncher.showGameMainViewById(this.appId);
	}

	private void loadParam() {
		List<String> params = tag.getParams();

		if (null == params || params.size() < 1) {
			return;
		}

		appId = params.get(0);
	}

	@Override
	public String getDescription() {
		String display = super.getDescription();
		return model.getContext().getString(ResourceIds.StringIds.dialDisplayFormat, display);
	}
}
