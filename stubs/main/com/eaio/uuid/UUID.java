/*
 * Stand-in for com.eaio.uuid.UUID from the eaio uuid fork that has a UUID(Context) constructor.
 * The published library (com.eaio.uuid:uuid) has no such constructor, which UUIDUtil calls, so
 * this class takes its place: it has only what UUIDUtil uses, is compiled with the main code and
 * is left out of the jar.
 */
package com.eaio.uuid;

import android.content.Context;

import java.security.SecureRandom;

/**
 * A time-based (version 1) UUID as in RFC 4122: the time in 100 ns steps since 1582-10-15, a
 * random clock sequence and a random node with the multicast bit set (RFC 4122 4.5), both chosen
 * once per process. toString gives the 8-4-4-4-12 lowercase hex form.
 */
public class UUID {

    /** 100 ns steps between 1582-10-15 and 1970-01-01. */
    private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;

    private static final long CLOCK_SEQ_AND_NODE = makeClockSeqAndNode();

    private static long lastTime = 0L;

    private final long time;

    public UUID() {
        time = nextTime();
    }

    /**
     * The Context is taken for the caller's sake; this stand-in does not need it.
     */
    public UUID(Context context) {
        this();
    }

    /**
     * Strictly increasing within the process, so two ids made in the same 100 ns differ.
     */
    private static synchronized long nextTime() {
        long now = System.currentTimeMillis() * 10000L + GREGORIAN_OFFSET;
        lastTime = Math.max(now, lastTime + 1);
        return lastTime;
    }

    private static long makeClockSeqAndNode() {
        SecureRandom random = new SecureRandom();
        long clockSeq = (random.nextInt() & 0x3FFFL) | 0x8000L; // RFC 4122 variant
        long node = (random.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L; // multicast bit
        return (clockSeq << 48) | node;
    }

    @Override
    public String toString() {
        long timeLow = time & 0xFFFFFFFFL;
        long timeMid = (time >>> 32) & 0xFFFFL;
        long timeHiAndVersion = ((time >>> 48) & 0x0FFFL) | 0x1000L;
        return new java.util.UUID((timeLow << 32) | (timeMid << 16) | timeHiAndVersion, CLOCK_SEQ_AND_NODE).toString();
    }
}
