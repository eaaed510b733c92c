/*
 * Shows tips text handed over by showTips together with the user's masked phone, with two buttons
 * that both clear the navigation history. showTips stores the text under parameter id 10003 and
 * sets category flag 4007. A forced updateContent then reads the text through loadTips and fills
 * the two text views.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.internal.request.Res.Id;
import com.nd.commplatform.internal.request.Res.Layout;
import com.nd.commplatform.internal.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;

public class BindTipsContent extends NdFrameInnerContent {
	public BindTipsContent(Context context) {
		super(context);
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(Layout.bind_tips, null);
	}

	@Override
	protected void setupView() {
		refreshPending = false;
		focused = false;
		secondaryTitle = null;
		hasTitle = false;
		scrollable = false;
		allowBack = false;
	}

	@Override
	protected void bindView(View view) {
		View toggleView = findViewById(Id.title_back_button);
		toggleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The title back button and the confirm button do the same thing.
				ActivityRouter.clearHistory(null);

			}
		});
		toggleView = findViewById(Id.tips_confirm_button);
		toggleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityRouter.clearHistory(null);
			}
		});
		tipsView = (TextView) findViewById(Id.tips_text);
		phoneView = (TextView) findViewById(Id.tips_phone_text);
	}

	@Override
	protected void updateContent(boolean forceUpdate, int mark) {
		clearFocus();
		if (forceUpdate) {
			// The phone line uses the masked phone from ServiceClient, not anything passed in.
			loadTips();
			tipsView.setText(tipsText);
			phoneView.setText(getContext().getString(StringIds.bind_tips_phone,
					ServiceClient.getInstance().getMaskedPhone()));

		}
	}

	private String tipsText;

	private TextView tipsView;
	private TextView phoneView;

	public static void showTips(String tips) {
		ContentParams params = new ContentParams(10003);
		params.putExtra("tips", tips);
		ActivityRouter.setCategoryFlag(4007,
				false, params);
	}

	private void loadTips() {
		ContentParams contentParams = ActivityRouter
				.getCallback(10003);
		if (null != contentParams) {
			tipsText = (String) contentParams.getExtra("tips");
			// Parameters are unregistered only when found; if none exist, tipsText keeps its
			// previous value.
			ActivityRouter.unregisterCallback(contentParams);
		}
	}
}
