/*
 * Fills a recharge record row from a RechargeRecordModel and resets it to a placeholder in clear,
 * in the same way as the pay record row.
 */
package com.nd.commplatform.request;

import android.text.Html;

import com.nd.commplatform.entry.NdReChargingRecord;
import com.nd.commplatform.widget.NdRechargeListItem;

import java.text.DecimalFormat;

public class RechargeRecordItemController extends BaseHolder {

    public NdRechargeListItem itemView;
    public RechargeRecordModel model;

    public RechargeRecordItemController(NdRechargeListItem itemView, RechargeRecordModel model) {
        this.itemView = itemView;
        this.model = model;
    }

    public void bind(NdReChargingRecord data){
        model.setRecord(data);

        DecimalFormat df = new DecimalFormat("0.00");

        // The fixed title goes in timeText, the type in amountText and the time in statusText.
        itemView.timeText.setText(itemView.getContext().getString(R.string.recharge_record_title));
        // The amount has two decimals and is followed by the unit string, so 12 becomes 12.00 plus
        // the unit.
        itemView.titleText.setText(df.format(model.getBeanAmount()) + itemView.getContext().getString(R.string.recharge_amount_unit));
        itemView.amountText.setText(model.getType());
        String time = model.getTime();
        // Each space becomes a line break when rendered as HTML, splitting the time across lines.
        time = time.replace(" ", "<br/>");
        itemView.statusText.setText(Html.fromHtml(time));
    }

    public void clear() {
        this.model.setRecord(null);

        itemView.timeText.setText(R.string.list_item_placeholder);
        itemView.titleText.setText("");
        itemView.statusText.setText("");
        itemView.amountText.setText("");
    }
}
