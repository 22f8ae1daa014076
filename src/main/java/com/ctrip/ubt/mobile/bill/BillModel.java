/*
 * A value object for one row of the bill table. The seven-argument constructor builds a new
 * counter, and the eight-argument one restores a stored row together with its database id.
 * toUploadData turns the object into the JSON element that is uploaded. reportType is not taken by
 * either constructor and stays "unknown" until setReportType changes it.
 */
package com.ctrip.ubt.mobile.bill;

import com.ctrip.ubt.mobile.common.UBTDataType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One per-minute bill counter: how many events of a type passed a step in a window.
 */
public class BillModel {
    /**
     * Stays 0 unless the object comes from the id constructor.
     */
    private long id;
    private String eventType;
    private String eventStep;
    private long windowTs;
    private long windowContextTs;
    private long count;
    private String appId;
    private String appVer;
    /**
     * A row restored by id also starts as "unknown", so callers must set the stored report type
     * after constructing it.
     */
    private String reportType = "unknown";

    public BillModel(String eventType, String eventStep, long windowTs, long windowContextTs, long count, String appId, String appVer) {
        this.eventType = eventType;
        this.eventStep = eventStep;
        this.windowTs = windowTs;
        this.windowContextTs = windowContextTs;
        this.count = count;
        this.appId = appId;
        this.appVer = appVer;
    }

    public BillModel(long id, String eventType, String eventStep, long windowTs, long windowContextTs, long count, String appId, String appVer) {
        this(eventType, eventStep, windowTs, windowContextTs, count, appId, appVer);
        this.id = id;
    }

    /**
     * The type name, e.g. "m_metric", or "" for null. It never contains "-", which joins the
     * count keys in UBTBillManager.
     */
    public static String parseBillEventType(UBTDataType type) {
        return (type == null) ? "" : type.name();
    }

    /**
     * One element of the "ubtBills" array of the bill report.
     */
    public JSONObject toUploadData() throws JSONException {
        // org.json removes a key when put is given null, so a null eventType, appId or appVer is
        // left out of the element instead of being sent as null.
        JSONObject data = new JSONObject();
        data.put("eventType", eventType);
        data.put("step", eventStep);
        data.put("windowTs", windowTs);
        data.put("windowContextTs", windowContextTs);
        // count and both timestamps go in as longs, so large minute-window values keep full
        // precision.
        data.put("count", count);
        data.put("appId", appId);
        data.put("appVer", appVer);
        data.put("reportType", reportType);
        return data;
    }

    public long getId() {
        return id;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventStep() {
        return eventStep;
    }

    public long getWindowTs() {
        return windowTs;
    }

    public long getWindowContextTs() {
        return windowContextTs;
    }

    public long getCount() {
        return count;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }
}
