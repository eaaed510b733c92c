/*
 * Shows the time, type and amount of one recharge record, handed over by the list screen. On focus
 * it reads the callback params under id 1002, takes the record out of them, fills the three text
 * views found in bindView, and then unregisters the callback.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.entry.NdReChargingRecord;
import com.nd.commplatform.ui.request.Res.Id;
import com.nd.commplatform.ui.request.Res.Layout;
import com.nd.commplatform.ui.request.Res.StringIds;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.text.DecimalFormat;

public class RechargeRecordDetailContent extends NdFrameInnerContent {
	
	protected TextView timeText;
	protected TextView typeText;
	protected TextView amountText;
	
	public RechargeRecordDetailContent(Context context) {
		super(context);
	}


	@Override
	protected void setupView() {
		refreshPending = true;
		focused = true;
		secondaryTitle = getContext().getString(StringIds.recharge_detail_title);
		hasTitle = false;
		name = null;
		clickListener = null;
		allowBack = false;
		scrollable = true;
	}
	
	@Override
	protected View createView(LayoutInflater inflater) {
		View contentView = inflater.inflate(Layout.recharge_record_detail, null);
		return contentView;
	}
	
	@Override
	protected void bindView(View view) {
		timeText = (TextView) view.findViewById(Id.recharge_time);
		typeText = (TextView) view.findViewById(Id.recharge_type);
		amountText = (TextView) view.findViewById(Id.recharge_amount);
	}
	
	@Override
	protected void updateContent(boolean focused, int callId) {
		if (focused) {
			// If either the params or the record is missing, the method returns early, the views
			// keep their text and the callback stays registered.
			ContentParams params = ActivityRouter.getCallback(1002);
			if (null == params) {
				return;
			}
			// removeExtra takes the record out of the params, so the same params do not hand it
			// over a second time.
			NdReChargingRecord record = (NdReChargingRecord)params.removeExtra("record");
			if (null == record) {
				return;
			}
			
			// Always shows two decimals. For example, 12.5 is shown as "12.50" and 3 as "3.00".
			DecimalFormat decimalFormat = new DecimalFormat("0.00");
	        // 充值时间
	        String time = record.getTime();
	        timeText.setText(time);
	        // 充值类型
	        String type = record.getType();
	        typeText.setText(type);
	        // 贝付币数量
	        float bean = record.getBeanAmount();
	        amountText.setText(decimalFormat.format(bean));
	        
	        ActivityRouter.unregisterCallbackById(1002);
		}
	}
	
}
