/*
 * Builds one record-list row in code: it inflates the shared record row layout into itself and
 * exposes its time, title, amount and status text views as public fields for the caller to fill.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.commplatform.request.ResourceIds;

public class NdPayRecordListItem extends LinearLayout {
	public TextView timeText;
	public TextView titleText;
	public TextView amountText;
	public TextView statusText;

	public NdPayRecordListItem(Context context) {
		super(context);
		// The row layout is inflated without a parent, so it is added with explicit fill-parent
		// params to cover this row.
		View view = LayoutInflater.from(context).inflate(ResourceIds.Layout.record_list_item, null);
		addView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		timeText = (TextView) findViewById(ResourceIds.Id.record_time);
		titleText = (TextView) findViewById(ResourceIds.Id.record_title);
		amountText = (TextView) findViewById(ResourceIds.Id.record_amount);
		statusText = (TextView) findViewById(ResourceIds.Id.record_status);
	}
}
