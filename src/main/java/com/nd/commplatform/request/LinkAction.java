package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdTag;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

/**
 * Action for tags with command id 4; uses the first param of the
 * {@link NdTag}.
 */
public class LinkAction extends TagAction {
	private String target;

	public LinkAction(MessageModel model, NdTag tag) {
		super(model, tag);
	}

	@Override
	public void execute(NdFrameInnerContent view) {
		// The param is reloaded on every run; a target found once stays set even if the params are
		// later emptied.
		loadParam();
		if (null == target) {
			return;
		}

		PaymentWebView.postOrderSerial(this.target);
	}

	private void loadParam() {
		List<String> params = tag.getParams();

		if (null == params || params.size() < 1) {
			return;
		}

		target = params.get(0);
	}
}
