/*
 * Holds process-wide drop counters in static atomics, so any thread can increment them without
 * locking, plus the tag set that goes with the loss metric.
 */
package com.ctrip.ubt.mobile;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of dropped events, sent as the value of the "sdk_fx_ubt_mobile_dataloss" metric, and
 * the reasons used as its "reason" tag.
 */
public class MsgLoseMetric {
    // invalid arguments
    public static final AtomicLong ERRORArg_Num = new AtomicLong(0);
    // repeat limit
    public static final AtomicLong Repeat_Num = new AtomicLong(0);
    // per-second limit
    public static final AtomicLong MaxPerSec_Num = new AtomicLong(0);

    private static volatile Map<String, String> tags = new HashMap<>();

    /**
     * The constant names are the reason tag values, one for each counter above and in the same
     * order.
     */
    public enum LoseReason {
        drop_by_args,
        drop_by_repeat,
        drop_by_maxpersec
    }

    /**
     * Keeps the app id and SDK version as the common tags of the loss metrics.
     */
    public static void initTag(String appId, String sdkVer) {
        Map<String, String> newTags = new HashMap<>();
        newTags.put("appId", appId);
        newTags.put("sdkVer", sdkVer);
        // A whole new map is published through the volatile field instead of changing the old one,
        // so a reader sees either the old pair or the complete new pair.
        tags = newTags;
    }
}
