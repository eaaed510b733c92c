/*
 * Page with a bind-now button that opens BindPhoneInputContent, plus done and back buttons that
 * clear the navigation history. openPhoneCheck pops view 1004, stores a phone number under
 * parameter id 1007 and starts or reuses view 4008. A forced update reads the number back.
 * BindPhoneManager.bindPhone opens this page with a null number, which is then passed on to the
 * input page.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.nd.commplatform.internal.request.Res.Id;
import com.nd.commplatform.internal.request.Res.Layout;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class PhoneCheckContent extends NdFrameInnerContent {
	public PhoneCheckContent(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(Layout.phone_check, null);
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
		findViewById(Id.bind_now_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses phoneNumber as loaded on the last forced update.
				BindPhoneInputContent.openBindPhoneInput(phoneNumber);
			}
		});

		findViewById(Id.done_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityRouter.clearHistory(null);
			}
		});
	}

	@Override
	protected void updateContent(boolean forceUpdate, int mark) {
		if (forceUpdate) {
			loadPhoneNumber();
		}
	}

	private String phoneNumber;

	public static void openPhoneCheck(Context context, String phoneNumber) {
		ActivityRouter.popView(1004);
		ContentParams contentParams = new ContentParams(
				1007);
		contentParams.putExtra("phoneNumber", phoneNumber);
		ActivityRouter.startOrReuseView(context, -1,
				4008, false, contentParams);
	}

	private void loadPhoneNumber() {
		ContentParams contentParams = ActivityRouter
				.getCallback(1007);
		if (null != contentParams) {
			phoneNumber = (String) contentParams.getExtra("phoneNumber");
		}
		// Unregistered by id even when nothing was found.
		ActivityRouter.unregisterCallbackById(1007);
	}

}
