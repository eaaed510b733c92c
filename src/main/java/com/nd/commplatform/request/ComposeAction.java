/*
 * Sends the request for a command-103 tag and, on success, rewrites the message text. execute
 * builds the key and ignores calls while a request is out. It then hands a listener to the service
 * client. The listener clears the busy and loading flags and shows any server error text. Only on
 * error code 0 does it store the rebuilt text and resume the category captured at start.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdMsgTagResp;
import com.nd.commplatform.entry.NdTag;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

/**
 * Action for tags with command id 103.
 */
public class ComposeAction extends ConfirmableAction {

	public ComposeAction(MessageModel model, NdTag tag) {
		super(model, tag);
	}

	@Override
	public void execute(final NdFrameInnerContent view) {
		buildKey();
		if (null == pendingKey) {
			return;
		}
		if (this.isBusy()) {
			return;
		}
		this.setBusy(true);

		// Captured now so that the reply resumes the category that was current when the user
		// acted.
		final int category = ActivityRouter.getCurrentCategory();
		ServiceClient client = ServiceClient.getInstance();
		NdCallbackListener<NdMsgTagResp> listener = new NdCallbackListener<NdMsgTagResp>() {
			@Override
			public void callback(int status, NdMsgTagResp ret) {
				view.setLoading(false);
				ComposeAction.this.setBusy(false);
				Context context = view.getContext();

				if (0 == status) {
					String errorCode = ret.getErrorCode();
					String errorText = ret.getErrorText();

					if (null != errorText) {
						ToastHelper.showToast(context, errorText);
					}
					// A missing or nonzero code stops here, and a code that is not a number makes
					// parseInt throw.
					if (errorCode == null || 0 != Integer.parseInt(errorCode)) {
						return;
					}

					// the tag with command id 103 is replaced by a fixed text
					StringBuilder sb = new StringBuilder();
					@SuppressWarnings("unchecked")
					List<NdTag> tags = ComposeAction.this.model.getTags();
					int size = tags.size();
					// Example: tags "Hi " and a 103 tag give "Hi " followed by the compose-done
					// string.
					for (int i = 0; i < size; ++i) {
						NdTag t = tags.get(i);
						if (t.getCmdId() == 103) {
							sb.append(context.getString(
									ResourceIds.StringIds.composeDoneText));
						} else {
							sb.append(t.getDisplayText());
						}
					}
					ComposeAction.this.model.setContent2(sb.toString());

					ActivityRouter.resumeCategory(category, null);

				} else {
					ToastHelper.showErrorToast(this, context, status);
				}
			}
		};

		view.setLoading(true);
		view.addListener(listener);
		client.sendRequest(this.pendingKey, view.getContext(), listener);
	}
}
