/*
 * Exposes a pay record's amount, product name and time for a list row; setRecord must be given a
 * non-null record before any getter is called.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdPayRecord;

public class PayRecordBinder {
    protected NdPayRecord record;

    public void setRecord(NdPayRecord record) {
        this.record = record;
    }

    public double getPayAmount() {
        return record.getPay91Bean();
    }

    protected String getProductName() {
        return record.getProductName();
    }

    protected String getTime() {
        return record.getTime();
    }
}
