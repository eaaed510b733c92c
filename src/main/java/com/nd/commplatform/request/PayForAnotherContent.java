/*
 * Lets the user send a request asking someone else to pay for a product, with a message typed into
 * a multi-line field. The product comes from ContentParams registered under id 5002. The frame's
 * title action, set in setupView, runs PayClickListener, which builds the request and sends it
 * through ServiceClient. Only one request runs at a time: its listener is registered under
 * PAY_REQUEST_CODE and removed when the result arrives.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.entry.NdPayByAnotherRequestResultInfo;
import com.nd.commplatform.entry.NdPayForAnotherRequest;
import com.nd.commplatform.internal.request.Res.Id;
import com.nd.commplatform.internal.request.Res.Layout;
import com.nd.commplatform.internal.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class PayForAnotherContent extends NdFrameInnerContent {

	/**
	 * The key under which the listener of the running request is stored in the frame.
	 */
	private final static int PAY_REQUEST_CODE = 0x01;

	public PayForAnotherContent(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		// The frame title shows a secondary title and a send action whose click runs
		// PayClickListener.
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(StringIds.pay_for_another_title);
		hasTitle = true;
		name = getContext().getString(StringIds.pay_for_another_send);
		clickListener = new PayClickListener();
		scrollable = false;
		allowBack = false;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(Layout.pay_for_another, null);
	}

	@Override
	protected void updateContent(boolean forceUpdate, int mark) {
	}

	@Override
	protected void bindView(View view) {
		messageInput = (EditText) findViewById(Id.message_input);
		messageInput.setHint(StringIds.pay_for_another_hint);
		messageInput.setMinLines(4);
	}

	private NdPayForAnotherRequest buildPayRequest(String uin) {
		ContentParams contentParams = ActivityRouter.getCallback(5002);
		NdBuyInfo buyInfo = (NdBuyInfo) contentParams
				.getExtra("productInfo");
		// The "uin" extra goes with the product serial to addRequest, while this method's uin
		// parameter, which receives the message text, goes into the constructor.
		String desc = (String) contentParams.getExtra("uin");
		NdPayForAnotherRequest request = new NdPayForAnotherRequest(
				buyInfo.getProductId(), buyInfo.getProductName(),
				buyInfo.getProductPrice(), buyInfo.getProductOrginalPrice(),
				buyInfo.getCount(), buyInfo.getPayDescription(), uin);
		request.addRequest(buyInfo.getSerial(), desc);
		return request;
	}

	private class PayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			NdCallbackListener<NdPayByAnotherRequestResultInfo> listener = (NdCallbackListener<NdPayByAnotherRequestResultInfo>) getListener(PAY_REQUEST_CODE);
			// A request is already running
			if (null != listener) {
				return;
			}

			listener = new NdCallbackListener<NdPayByAnotherRequestResultInfo>() {

				public void onResult(
						int responseCode,
						NdPayByAnotherRequestResultInfo payForAnotherResultInfo) {
					setLoading(false);
					if (0 == responseCode) {
						// A zero response still counts as failure when the result list is empty or
						// its first entry did not succeed.
						if ((0 == payForAnotherResultInfo.size())
								|| (!payForAnotherResultInfo.get(0)
										.isSucceed())) {
							ToastHelper.showToastByResId(getContext(),
									StringIds.pay_for_another_failed);
						} else {
							ToastHelper.showToastByResId(getContext(),
									StringIds.pay_for_another_succeeded);
							// On success a pending item is queued with VirtualPayState; then a
							// pending payment is retried if there is one, otherwise control
							// returns to the host.
							VirtualPayState
									.addPending(
											2,
											-4004);
							if (PayAfterRechargeState.hasPendingPay()) {
								PayAfterRechargeState.retryPendingPay();
							} else {
								ActivityRouter.resumeHost();
							}
						}
					} else {
						ToastHelper.showErrorToast(this, getContext(),
								responseCode);
					}
					// The listener is removed for every outcome, so the next click can start a new
					// request.
					removeListeners(PAY_REQUEST_CODE);
				}

				@Override
				public void callback(int responseCode,
						NdPayByAnotherRequestResultInfo extraData) {
					this.onResult(responseCode, extraData);
				}
			};

			setLoading(false);
			// Loading is switched off before the listener is replaced and switched on again
			// afterwards.
			replaceListener(PAY_REQUEST_CODE, listener, true);
			setLoading(true);
			ServiceClient.getInstance().payForAnother(
					buildPayRequest(messageInput.getText().toString()),
					getContext(), listener);
		}

	}

	private EditText messageInput;

}
