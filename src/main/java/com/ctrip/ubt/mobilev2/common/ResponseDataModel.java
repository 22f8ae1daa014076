/*
 * Holds the verdict on one reply, together with the channel, HTTP client IP and response version
 * that came with it.
 */
package com.ctrip.ubt.mobilev2.common;

/**
 * How SendDataUtils judged a reply: "v1" counts any non-empty reply, "v2" parses it.
 */
public class ResponseDataModel {

    /**
     * Starts as false, so a model that is never updated reads as a failure.
     */
    public boolean responseSuccess = false;
    public SendChannels sendChannel;
    public String httpResponseClientIp;
    public String responseVersion;

    @Override
    public String toString() {
        return "ResponseDataModel{responseSuccess=" + responseSuccess
                + ", sendChannel=" + sendChannel
                + ", httpResponseClientIp=" + httpResponseClientIp
                + ", responseVersion=" + responseVersion + "}";
    }
}
