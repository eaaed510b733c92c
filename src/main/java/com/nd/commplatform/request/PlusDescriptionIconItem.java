package com.nd.commplatform.request;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.uap.widget.NdActivityDescriptionPlusImageView;

/**
 * Description with an app's icon, for the checkable (game) addressers.
 */
public class PlusDescriptionIconItem extends DescriptionIconItem {

	public PlusDescriptionIconItem(NdActivityDescriptionPlusImageView view, IconItem<?> item) {
		super(view, item);
	}

	@Override
	protected void requestIcon(String id, String checkSum, NdCallbackListener<NdIcon> callback) {
		// Game icons come from the app-icon cache (command 14) at dimension 1, loaded with the
		// image view's context.
		ServiceClient.getInstance().loadAppIcon(id, checkSum, 1, imageView.getContext(), callback);
	}
}
