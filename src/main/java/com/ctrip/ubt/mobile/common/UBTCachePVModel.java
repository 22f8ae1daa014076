/*
 * Immutable holder for one page view's pvid, page and log source. The constructor sets all three
 * fields, and nothing changes them afterwards.
 */
package com.ctrip.ubt.mobile.common;

/**
 * A page view handed to the agent proxy: its pvid, page and where it came from.
 */
public class UBTCachePVModel {
    private long pvid;
    private String page;
    private String logFrom;

    public UBTCachePVModel(long pvid, String page, String logFrom) {
        this.pvid = pvid;
        this.page = page;
        this.logFrom = logFrom;
    }

    public long getPvid() {
        return pvid;
    }

    public String getPage() {
        return page;
    }

    public String getLogFrom() {
        return logFrom;
    }
}
