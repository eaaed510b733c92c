/*
 * A message-composing screen. updateContent caps input at 140 characters and reads the
 * conversation parameters that openCompose registered under id 106, and the click listener sends
 * the typed text to that conversation's "uin". Listener slot 101 marks a send in progress: it is
 * filled before the request goes out and cleared when the result arrives, and a click while it is
 * filled does nothing.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdMsgContent;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class ComposeMessageContent extends NdFrameInnerContent {
	private EditText input;
	private NdCallbackListener sendCallback;
	private ContentParams conversation;

	public ComposeMessageContent(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.composeLayout, null);
	}

	@Override
	protected void bindView(View root) {
		input = (EditText)findViewById(R.id.inputField);
	}

	@Override
	protected void updateContent(boolean firstTime, int selected) {
		input.setHint(R.string.inputHint);
		input.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(140)
		});
		// The send handler reads the recipient from conversation, so this lookup has to happen
		// before the button is used.
		loadConversation();
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(R.string.composeTitle);
		hasTitle = true;
		name = getContext().getString(R.string.positiveText);
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NdCallbackListener callback = getListener(101);

				// A listener still registered under 101 means the previous send has not answered
				// yet, so repeated taps cannot send twice.
				if (null != callback)
					return;

				String text = input.getText().toString();
				if (!DeviceUtil.checkNotEmpty(getContext(), text))
					return;
				sendCallback = new NdCallbackListener () {

					@Override
					public void callback(int code, Object payload) {
						// Clearing slot 101 first lets the next click send again, whether this
						// send failed or succeeded.
						removeListeners(101);
						setLoading(false);
						if (code != 0) {
							ToastHelper.showErrorToast(this, ComposeMessageContent.this.getContext(), code);
						}
						else {
							ToastHelper.showToastByResId(ComposeMessageContent.this.getContext(), R.string.sendSuccess);
							ActivityRouter.clearHistory((ContentParams) null);
						}

					}

				};

				putListener(101, sendCallback);
				setLoading(true);

				NdMsgContent msg = new NdMsgContent();
				msg.setContent(text);

				ServiceClient client = ServiceClient.getInstance();
				client.sendMessage((String)conversation.getExtra("uin"), msg, getContext(), sendCallback);
			}
		};
		allowBack = true;
		scrollable = true;
	}

	public static void openCompose(String talker) {
		// Id 106 must match the id loadConversation asks ActivityRouter for, and the talker
		// travels under "uin".
		ContentParams params = new ContentParams(106);
		params.putExtra("uin", talker);
		ActivityRouter.popCategory(302, params);
	}
	private void loadConversation() {
		conversation = ActivityRouter.getCallback(106);
	}
}
