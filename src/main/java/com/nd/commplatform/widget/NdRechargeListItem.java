/*
 * Builds one record row inside a RelativeLayout: it inflates the same record row layout into
 * itself and keeps its time, title, amount and status text views in public fields for callers to
 * fill.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.commplatform.request.ResourceIds;

public class NdRechargeListItem extends RelativeLayout {
	public TextView timeText;
	public TextView titleText;
	public TextView amountText;
	public TextView statusText;

	public NdRechargeListItem(Context context) {
		super(context);
		// The layout is inflated with no parent, so fill-parent params are given when it is added
		// to this row.
		View view = LayoutInflater.from(context).inflate(ResourceIds.Layout.record_list_item, null);
		addView(view, new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		timeText = (TextView) findViewById(ResourceIds.Id.record_time);
		titleText = (TextView) findViewById(ResourceIds.Id.record_title);
		amountText = (TextView) findViewById(ResourceIds.Id.record_amount);
		statusText = (TextView) findViewById(ResourceIds.Id.record_status);
	}
}
