/*
 * Shows the details of one pay record that the list screen hands over. bindView caches the six
 * text views. On a changed refresh, updateContent takes the record out of the params registered
 * under id 1001, fills the views and then unregisters that callback.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.entry.NdPayRecord;
import com.nd.commplatform.widget.NdFrameInnerContent;

import java.text.DecimalFormat;

public class PayRecordDetailView extends NdFrameInnerContent {

	protected TextView appNameView;
	protected TextView timeView;
	protected TextView serialView;
	protected TextView productNameView;
	protected TextView countView;
	protected TextView payAmountView;


    public PayRecordDetailView(Context context) {
        super(context);
    }

    @Override
    protected void setupView() {
        super.refreshPending = true;
        super.focused = true;
        super.secondaryTitle = getContext().getString(AppResources.StringIds.payRecordDetailTitle);
        super.hasTitle = false;
        super.name = null;
        super.clickListener = null;
        super.allowBack = false;
        scrollable = true;
    }


    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(AppResources.Layout.payRecordDetail, null);
    }


    @Override
    protected void bindView(View view) {
        serialView = (TextView) view.findViewById(AppResources.Id.payRecordSerial);
        timeView = (TextView) view.findViewById(AppResources.Id.payRecordTime);
        appNameView = (TextView) view.findViewById(AppResources.Id.payRecordAppName);
        productNameView = (TextView) view.findViewById(AppResources.Id.payRecordProductName);
        countView = (TextView) view.findViewById(AppResources.Id.payRecordCount);
        payAmountView =  (TextView) view.findViewById(AppResources.Id.payRecordAmount);       
    }


    @Override
    protected void updateContent(boolean changed, int changeType) {
        // An unchanged refresh keeps the text already shown; missing params or a missing record
        // also leave the views as they are.
        if (!changed) {
            return;
        }

        ContentParams params = ActivityRouter.getCallback(1001);
        if (null == params) {
            return;
        }

        // removeExtra takes the record out of the params, so the same params cannot feed a second
        // display of it.
        NdPayRecord record = (NdPayRecord) params.removeExtra("record");
        if (null == record) {
            return;
        }

        // The "0.00" pattern always gives two decimals: 12.5 becomes "12.50" and 3 becomes "3.00".
        DecimalFormat df = new DecimalFormat("0.00"); 

        serialView.setText(record.getSerial());
        timeView.setText(record.getTime());
        appNameView.setText(record.getAppName());
        productNameView.setText(record.getProductName());
        // Joining with an empty string turns the int count into text, since setText with a plain
        // int would read it as a resource id.
        countView.setText("" + record.getCount());
        payAmountView.setText(df.format(record.getPay91Bean()));
        // The callback is unregistered only after a record was shown, so each early return above
        // leaves it registered.
        ActivityRouter.unregisterCallbackById(1001);
        
    }

    
}
