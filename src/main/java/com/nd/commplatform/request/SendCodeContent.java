/*
 * Requests a phone code from ServiceClient and, on success, opens the tips page with the returned
 * text. openPhoneSend stores a phone number under parameter id 10001 and sets category flag 4002.
 * A forced update reads that number through loadPhoneNo and formats the hint with both the bound
 * phone and that number. The send button is disabled while the request runs and re-enabled when
 * its listener is called.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.internal.request.Res.Id;
import com.nd.commplatform.internal.request.Res.Layout;
import com.nd.commplatform.internal.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class SendCodeContent extends NdFrameInnerContent {
	public SendCodeContent(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(Layout.send_code, null);
	}

	@Override
	protected void setupView() {
		refreshPending = false;
		focused = false;
		secondaryTitle = null;
		hasTitle = false;
		allowBack = false;
		scrollable = false;
	}

	@Override
	protected void bindView(View view) {
		findViewById(Id.title_back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityRouter.clearHistory(null);
			}
		});

		sendButton = (Button) findViewById(Id.send_code_button);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendVerifyCode();
			}
		});

		phoneView = (TextView) findViewById(Id.send_code_hint_text);
	}

	@Override
	protected void updateContent(boolean forceUpdate, int mark) {
		clearFocus();
		if (forceUpdate) {
			loadPhoneNo();
			phoneView.setText(getContext().getString(StringIds.send_code_hint,
					ServiceClient.getInstance().getBoundPhone(), phoneNo));
		}
	}

	public static void openPhoneSend(String phoneNo) {
		ContentParams contentParams = new ContentParams(
				10001);
		contentParams.putExtra("phoneNo", phoneNo);
		ActivityRouter.setCategoryFlag(
				4002, false, contentParams);
	}

	private void loadPhoneNo() {
		ContentParams contentParams = ActivityRouter
				.getCallback(10001);
		if (null != contentParams) {
			phoneNo = ((String) contentParams.getExtra("phoneNo"));
			// Parameters are unregistered only when found; otherwise phoneNo keeps its previous
			// value.
			ActivityRouter.unregisterCallback(contentParams);
		}
	}

	private void sendVerifyCode() {
		sendButton.setEnabled(false);
		NdCallbackListener<KeyValue> listener = new NdCallbackListener<KeyValue>() {

			public void onResult(int responseCode, KeyValue keyValue) {
				sendButton.setEnabled(true);
				setLoading(false);
				switch (responseCode) {
				case 0:
					// The key of the returned pair becomes the text shown on the tips page.
					BindTipsContent.showTips(keyValue.getKey());
					break;
				default:
					// On failure, the pair's value is used as the toast text when it is non-blank;
					// otherwise the toast is chosen by the response code.
					if (keyValue.getValue() != null
							&& !keyValue.getValue().trim()
									.equals("".trim())) {
						ToastHelper.showToast(getContext(),
								keyValue.getValue());
					} else {
						ToastHelper.showErrorToast(this, getContext(),
								responseCode);
					}
					break;
				}
			}

			@Override
			public void callback(int code, KeyValue result) {
				this.onResult(code, result);

			}
		};
		// The listener is registered with the frame before loading starts and the request is sent.
		addListener(listener);
		setLoading(true);
		ServiceClient.getInstance().requestPhoneCode(getContext(), listener);
	}

	private Button sendButton;
	private TextView phoneView;
	private String phoneNo;
}
