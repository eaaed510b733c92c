/*
 * Fills a pay record row from a PayRecordBinder and resets it to a placeholder in clear.
 */
package com.nd.commplatform.request;

import android.text.Html;

import com.nd.commplatform.entry.NdPayRecord;
import com.nd.commplatform.widget.NdPayRecordListItem;

import java.text.DecimalFormat;

public class PayRecordHolder extends BaseHolder {

    public NdPayRecordListItem itemView;
    public PayRecordBinder model;

    public PayRecordHolder(NdPayRecordListItem itemView, PayRecordBinder model) {
        this.itemView = itemView;
        this.model = model;
    }

    public void bind(NdPayRecord data){

        model.setRecord(data);

        // Formats with two fixed decimals, so 5 shows as 5.00 and 0.5 as 0.50.
        DecimalFormat df = new DecimalFormat("0.00");

        // The title string goes in timeText, the formatted amount in titleText, the product name
        // in amountText and the time in statusText.
        itemView.timeText.setText(itemView.getContext().getString(
                R.string.pay_record_title));
        itemView.titleText.setText(itemView.getContext().getString(
                R.string.pay_record_amount, df.format(model.getPayAmount())));
        itemView.amountText.setText(model.getProductName());

        String time = model.getTime();
        // Each space becomes an HTML line break, so date and clock parts separated by a space show
        // on two lines.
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
