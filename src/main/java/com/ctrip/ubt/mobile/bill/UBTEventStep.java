/*
 * A fixed set of counting points for the bill. Changing a description would stop new counts from
 * merging with stored rows that carry the old string.
 */
package com.ctrip.ubt.mobile.bill;

/**
 * Where an event was counted for the bill. The description is stored in ubt_bill.step and
 * uploaded; rows are merged by it, so each one is distinct.
 */
public enum UBTEventStep {
    UBTEventStepApi("api"),
    UBTEventStepApiOverload("api_overload"),
    UBTEventStepApiRestricted("api_restricted"),
    UBTEventStepSend("send"),
    UBTEventStepSendAck("send_ack"),
    UBTEventStepDBReset("db_reset");

    private final String description;

    UBTEventStep(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
