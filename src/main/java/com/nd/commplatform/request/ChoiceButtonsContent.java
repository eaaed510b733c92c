/*
 * Shows a screen with two choice buttons and no title button or back navigation, and routes each
 * tap to another category through ActivityRouter. bindView gives both buttons one shared listener,
 * which tells them apart by identity, so bindView must run before any click can be handled.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.nd.commplatform.ui.request.Res.Id;
import com.nd.commplatform.ui.request.Res.Layout;
import com.nd.commplatform.ui.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class ChoiceButtonsContent extends NdFrameInnerContent {
	protected View firstButton;
	protected View secondButton;
	
	public ChoiceButtonsContent(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(StringIds.recharge_record_choice_title);
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = false;
		scrollable = true;
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		View contentView = inflater.inflate(Layout.choice_buttons, null);
		return contentView;
	}
	
	@Override
	protected void bindView(View view) {
		ChoiceClickListener onClickListener = new ChoiceClickListener();
		
		firstButton = view.findViewById(Id.first_button);
		firstButton.setOnClickListener(onClickListener);
		secondButton = view.findViewById(Id.second_button);
		secondButton.setOnClickListener(onClickListener);
	}
	
	@Override
	protected void updateContent(boolean focused, int callId) {
	}
	
	/**
	 * Compares the clicked view with the fields set in bindView. The first button pops category
	 * 1112, the same category MoreRechargesContent.launch opens, and the second pops 1107. Any
	 * other view is ignored.
	 */
	class ChoiceClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == firstButton) {
				ActivityRouter.popCategory(1112, null);
			}
			else if (v == secondButton) {
				ActivityRouter.popCategory(1107, null);
			}
		}
	}
	
	/**
	 * Opens this screen under category 1113 with no params.
	 */
	public static void launch(Context context) {
		ActivityRouter.startViewWithCallback(context, 4, 1113, null);
	}
	
}
