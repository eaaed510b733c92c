/*
 * Shows a static guide page asking the user to bind a phone. The page has a highlighted tip, a
 * link to a service page and a link that closes the page. The title back button and the hardware
 * back key take the same branch: a pending payment held by PayAfterRechargeState is retried if
 * there is one, otherwise ActivityRouter returns to the host. The close link always returns to the
 * host without checking for pending payments. Nothing is loaded, so updateContent has no work.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nd.commplatform.internal.request.Res.ColorIds;
import com.nd.commplatform.internal.request.Res.DrawableIds;
import com.nd.commplatform.internal.request.Res.Id;
import com.nd.commplatform.internal.request.Res.Layout;
import com.nd.commplatform.internal.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class BindPhoneGuideContent extends NdFrameInnerContent {
	public BindPhoneGuideContent(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		// Every frame flag is cleared and no title action name or listener is set, because the
		// title bar used here comes from the inflated layout, which bindView fills in.
		refreshPending = false;
		focused = false;
		secondaryTitle = null;
		hasTitle = false;
		clickListener = null;
		name = null;
		allowBack = false;
		scrollable = false;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return (ViewGroup) inflater.inflate(Layout.bind_phone_guide, null);
	}

	@Override
	protected void updateContent(boolean forceUpdate, int mark) {
	}

	class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// onKeyDown repeats this branch for the hardware back key, so a change here must be
			// made in both places.
			if (PayAfterRechargeState.hasPendingPay()) {
				PayAfterRechargeState.retryPendingPay();
			} else {
				ActivityRouter.resumeHost();
			}
		}
	}

	class ServiceClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the category numbered 1107 with no parameters.
			ActivityRouter.popCategory(1107, null);
		}
	}

	@Override
	protected void bindView(View view) {
		((TextView) view.findViewById(Id.title_text))
				.setText(getContext().getString(StringIds.bind_phone_guide_title));
		buttonView = view.findViewById(Id.title_back_button);
		buttonView.setBackgroundResource(DrawableIds.title_button_background);
		((Button) buttonView).setText(StringIds.back);
		buttonView.setOnClickListener(new BackClickListener());
		// The right-hand title button is not used on this page, and GONE removes it from the
		// layout.
		view.findViewById(Id.title_right_button).setVisibility(GONE);

		((TextView) view.findViewById(Id.service_link))
				.setOnClickListener(new ServiceClickListener());

		TextView textView = (TextView) view.findViewById(Id.guide_tip_text);
		SpannableStringBuilder style = new SpannableStringBuilder(getContext()
				.getString(StringIds.bind_phone_guide_tip));

		// Highlight characters 10 to 18 of the tip
		style.setSpan(
				new ForegroundColorSpan(getContext().getResources().getColor(
						ColorIds.highlight)), 10, 18,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(style);

		((TextView) view.findViewById(Id.close_link))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ActivityRouter.resumeHost();
					}
				});
	}

	protected View buttonView;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Returning true consumes back so the frame does not also handle it; every other key falls
		// through to the superclass.
		case KeyEvent.KEYCODE_BACK:
			if (PayAfterRechargeState.hasPendingPay()) {
				PayAfterRechargeState.retryPendingPay();
			} else {
				ActivityRouter.resumeHost();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
