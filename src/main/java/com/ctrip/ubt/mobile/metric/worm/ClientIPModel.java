/*
 * Immutable pair of the client IP the collector reported and the time it was received. Both fields
 * are final and set once in the constructor.
 */
package com.ctrip.ubt.mobile.metric.worm;

/**
 * The client IP the collector saw in a reply, and when it was received.
 */
public class ClientIPModel {

    private final String clientIP;
    private final long timestamp;

    public ClientIPModel(String clientIP, long timestamp) {
        this.clientIP = clientIP;
        this.timestamp = timestamp;
    }

    public String getClientIP() {
        return clientIP;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
