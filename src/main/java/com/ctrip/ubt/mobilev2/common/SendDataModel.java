/*
 * Pairs the bytes to send with the channel, reply bytes and HTTP client IP that are filled in
 * later.
 */
package com.ctrip.ubt.mobilev2.common;

/**
 * One framed package on its way out, and what came back for it. sendChannel and responseData
 * stay null until a channel is chosen and answers.
 */
public class SendDataModel {

    /**
     * Only the reference is final; the constructor stores the caller's array without copying it.
     */
    public final byte[] data;
    public SendChannels sendChannel;
    public byte[] responseData;
    public String httpResponseClientIp;

    public SendDataModel(byte[] data) {
        this.data = data;
    }
}
