/*
 * Reads a recharge record's bean amount, type and time for a list row; a record must be set before
 * any getter is called.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.entry.NdReChargingRecord;

public class RechargeRecordModel {
    protected NdReChargingRecord record;

    public void setRecord(NdReChargingRecord record) {
        this.record = record;
    }

    public double getBeanAmount() {
        return record.getBeanAmount();
    }

    protected String getType() {
        return record.getType();
    }

    protected String getTime() {
        return record.getTime();
    }
}
