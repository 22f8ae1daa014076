/*
 * Serializable holder pairing a page ID string with a long timestamp, either built empty and
 * filled by setters or given both values at once. toString prints both fields, for example
 * UBTPageIDInfo{pageID='home', timeStamp=5}.
 */
package com.ctrip.ubt.mobile.common;

import java.io.Serializable;

public class UBTPageIDInfo implements Serializable {
    private String pageID;
    private long timeStamp;

    public String getPageID() {
        return pageID;
    }

    public void setPageID(String pageID) {
        this.pageID = pageID;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public UBTPageIDInfo() {

    }

    public UBTPageIDInfo(String page_id, long timeStamp) {
        pageID = page_id;
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        return "UBTPageIDInfo{" +
                "pageID='" + pageID + '\'' +
                ", timeStamp=" + timeStamp +
                '}';
    }
}
