/*
 * Sends the request for a command-101 tag whose first param is 2, and on success replaces the
 * message with a payment-done text. execute builds the key and ignores calls while a request is
 * out. It then hands a listener to the service client. The listener clears the loading and busy
 * flags, shows any server error text, and only on error code 0 sets the new content and resumes
 * the category captured at start.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdMsgTagResp;
import com.nd.commplatform.entry.NdTag;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.util.List;

/**
 * Action for tags with command id 101 whose first param is 2.
 */
public class PayAction extends ConfirmableAction {

	public PayAction(MessageModel model, NdTag tag) {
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

		final int category = ActivityRouter.getCurrentCategory();
		ServiceClient client = ServiceClient.getInstance();
		NdCallbackListener<NdMsgTagResp> listener = new NdCallbackListener<NdMsgTagResp>() {
			@Override
			public void callback(int status, NdMsgTagResp ret) {
				view.setLoading(false);
				PayAction.this.setBusy(false);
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
					String text = "";
					@SuppressWarnings("unchecked")
					List<NdTag> tags = PayAction.this.model.getTags();
					int size = tags.size();
					// Uses the display text of the first command-1 tag, or "" when there is none,
					// as the argument of the pay-done format.
					for (int i = 0; i < size; ++i) {
						NdTag t = tags.get(i);
						if (t.getCmdId() == 1) {
							text = t.getDisplayText();
							break;
						}
					}

					String msg = context.getString(
							ResourceIds.StringIds.payDoneFormat, text);
					PayAction.this.model.setContent2(msg);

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
