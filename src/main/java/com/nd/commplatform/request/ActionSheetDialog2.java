/*
 * Wraps the action_sheet layout in an AlertDialog. Its three option views all report to one
 * optional listener, and then the dialog cancels itself. The layout sits under a blank spacer 20
 * pixels high in a vertical LinearLayout, and the extra item view is hidden.
 */
package com.nd.commplatform.request;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

class ActionSheetDialog2 extends AlertDialog implements View.OnClickListener {
	private Context context;
	private LayoutInflater inflater;
	private View.OnClickListener clickListener;
	private LinearLayout container;

	public ActionSheetDialog2(Context context) {
		super(context);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);

		LinearLayout layoutHead = new LinearLayout(this.context);
		container.addView(layoutHead, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 20));

		LinearLayout layout = (LinearLayout) inflater.inflate(
				ResourceIds.Layout.action_sheet, null);
		layout.findViewById(ResourceIds.Id.action_option1).setOnClickListener(this);
		layout.findViewById(ResourceIds.Id.action_option2).setOnClickListener(this);
		layout.findViewById(ResourceIds.Id.action_option3).setOnClickListener(this);
		layout.findViewById(ResourceIds.Id.action_extra_item).setVisibility(View.GONE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		container.addView(layout, params);
		setView(container);

	}

	/**
	 * The tap is forwarded to the listener if one is set, and the dialog is cancelled either way,
	 * so each sheet handles exactly one choice.
	 */
	public void onClick(View v) {
		if (null != clickListener) {
			clickListener.onClick(v);
		}
		cancel();
	}

	/**
	 * The listener is read at click time, so it can be set after construction; with null, a tap
	 * just closes the sheet.
	 */
	public void setClickListener(View.OnClickListener lis) {
		this.clickListener = lis;
	}
}
