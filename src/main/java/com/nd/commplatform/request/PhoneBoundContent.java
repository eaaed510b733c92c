/*
 * Shows the phone held by BindPhoneManager, with buttons to rebind, finish or go back.
 * openBindResult pops view 1004, stores a phone number under parameter id 10000 and starts or
 * reuses view 4000. A forced update reads that number back through loadPhoneNumber. The text view
 * shows BindPhoneManager.getCurrentPhone(), while the passed number is used only when rebinding.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.internal.request.Res.Id;
import com.nd.commplatform.internal.request.Res.Layout;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class PhoneBoundContent extends NdFrameInnerContent {
	public PhoneBoundContent(Context context) {
		super(context);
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
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(Layout.phone_bound, null);
	}

	@Override
	protected void bindView(View view) {
		findViewById(Id.title_back_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityRouter.clearHistory(null);
			}
		});
		findViewById(Id.rebind_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reopens the input page with the number passed to openBindResult; the field stays
				// null until parameters have been read.
				BindPhoneInputContent.openBindPhoneInput(phoneNumber);
			}
		});

		findViewById(Id.done_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityRouter.clearHistory(null);
			}
		});
		
		phoneView = (TextView) findViewById(Id.bound_phone_text);
	}

	@Override
	protected void updateContent(boolean forceUpdate, int mark) {
		if (forceUpdate) {
			loadPhoneNumber();
			phoneView.setText(BindPhoneManager.getCurrentPhone());
		}
	}

	@Override
	public NdFrameInnerContent selectPage(int page) {
		// Adds nothing to the superclass behaviour.
		return super.selectPage(page);
	}

	private String phoneNumber;
	private TextView phoneView;

	public static void openBindResult(Context context, String phoneNumber) {
		ActivityRouter.popView(1004);
		ContentParams contentParams = new ContentParams(
				10000);
		contentParams.putExtra("phoneNumber", phoneNumber);
		ActivityRouter.startOrReuseView(context, -1,
				4000, false, contentParams);
	}

	private void loadPhoneNumber() {
		ContentParams contentParams = ActivityRouter
				.getCallback(10000);
		if (null != contentParams) {
			phoneNumber = (String) contentParams.getExtra("phoneNumber");
		}
		// Unregistered by id whether or not parameters were found.
		ActivityRouter.unregisterCallbackById(10000);
	}

}
