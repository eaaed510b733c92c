/*
 * Shows the screen seen after a successful payment: a thanks message, an action button, a partly
 * colored continue text, and links for customer service and the call center. The Back key and the
 * action button follow one rule. If a payment is still pending after a recharge, it is retried;
 * otherwise control returns to the host app.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nd.commplatform.widget.NdFrameInnerContent;

public class PaySuccessView extends NdFrameInnerContent {
	protected View actionButton;
	
	public PaySuccessView(final Context context) {
		super(context);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.d("ND91PaySuccessView", String.valueOf(PayAfterRechargeState.hasPendingPay()));
			// Same branch as BackClickListener, so Back and the action button behave alike; the
			// key is always consumed by returning true.
			if (PayAfterRechargeState.hasPendingPay()) {
				PayAfterRechargeState.retryPendingPay();
			} else {
				ActivityRouter.resumeHost();
			}
			return true;
			
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void setupView() {
		// Turns off the frame's title, name, click listener, back handling and scrolling for this
		// screen, and marks no refresh as pending.
		refreshPending = false;
		focused = false;
		secondaryTitle = null;
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = false;
		scrollable = false;
	}

	@Override
	protected void updateContent(boolean refresh, int serialNum) {}
	
	@Override
	protected View createView(final LayoutInflater inflater) {
		final ViewGroup view = (ViewGroup)inflater.inflate(
				AppResources.Layout.aN, 
				null);
		return view;
	}
	
	@Override
	protected void bindView(final View view) {
		final TextView thanksLabel = (TextView)view.findViewById(AppResources.Id.gZ);
		thanksLabel.setText(getContext().getString(AppResources.StringIds.ha));
		
		actionButton = view.findViewById(AppResources.Id.gV);
		actionButton.setBackgroundResource(AppResources.DrawableIds.bI);
		((Button) actionButton).setText(AppResources.StringIds.dH);
		actionButton.setOnClickListener(new BackClickListener());
		
		final View footPadding = view.findViewById(AppResources.Id.gW);
		footPadding.setVisibility(View.GONE);

		final TextView serviceLink = (TextView)view.findViewById(AppResources.Id.fp);
		serviceLink.setOnClickListener(new ServiceClickListener());
		
		final TextView continueLabel = (TextView)view.findViewById(AppResources.Id.jq);
		String continueText = getContext().getString(AppResources.StringIds.nU);
		SpannableStringBuilder spanString = new SpannableStringBuilder(continueText);
		// Colors characters 10 through 17 of the continue text, since the span end of 18 is
		// exclusive. The string must be at least 18 characters long or setSpan throws.
		spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(AppResources.drawable.p)), 
				10, 
				18,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		continueLabel.setText(spanString);
		
		final TextView callCenterLabel = (TextView)view.findViewById(AppResources.Id.fo);
		// The call center label returns straight to the host, without the pending-payment retry
		// that the action button does.
		callCenterLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				ActivityRouter.resumeHost();
			}
		});
	}
	
	/**
	 * Its constructor is private, so only PaySuccessView creates this listener.
	 */
	class BackClickListener implements View.OnClickListener {
		private BackClickListener() {}

		public void onClick(final View view) {
			if (PayAfterRechargeState.hasPendingPay()) {
				PayAfterRechargeState.retryPendingPay();
			} else {
				ActivityRouter.resumeHost();
			}
		}
	}
	class ServiceClickListener implements View.OnClickListener {
		private ServiceClickListener() {}

		public void onClick(final View v) {
			// Opens category 1107 through ActivityRouter with no extra data.
			ActivityRouter.popCategory(1107, null);
		}
	}
	
}
