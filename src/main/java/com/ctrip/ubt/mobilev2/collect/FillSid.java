/*
 * Stamps session ids into the events of queued messages and remembers recent page views by time.
 * fillSid walks each message and rebuilds its payload through fillPayload, which asks sidOf for
 * every event present. Page views also feed pageHistory, which getLatestPageID later scans under
 * its lock.
 */
package com.ctrip.ubt.mobilev2.collect;

import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTPageIDInfo;
import com.ctrip.ubt.mobile.common.WriteSequence;
import com.ctrip.ubt.mobile.util.LimitedQueue;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.protobuf.Payload;

import java.util.List;

/**
 * Gives every payload the session id (sid) off the API thread, because WriteSequence reads and
 * writes it in the DB. A page view opens or continues the session; other events take the current
 * one; a sid set by the caller stays. Page views are also kept, so the page current at a moment
 * can be looked up.
 */
public class FillSid {

    private static final String LOG_TAG = "UBTMobileAgent-FillSid";
    /**
     * Latest page views, oldest dropped first.
     */
    private static final LimitedQueue<UBTPageIDInfo> pageHistory = new LimitedQueue<UBTPageIDInfo>(50);

    private FillSid() {
    }

    /**
     * Fills the messages in place and returns the same list, also on error.
     */
    public static List<Message> fillSid(List<Message> msgs) {
        if (msgs == null) {
            return null;
        }
        try {
            // If one message throws, the earlier messages stay filled and the later ones stay as
            // they were, because the catch sits outside the loop.
            for (Message msg : msgs) {
                if (msg != null && msg.getPayload() != null) {
                    // The payload is rebuilt rather than changed, so the new object has to be set
                    // back on the message.
                    msg.setPayload(fillPayload(msg.getPayload(), msg.getOfferTime()));
                }
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "fillSid error", e);
        }
        return msgs;
    }

    private static Payload fillPayload(Payload payload, long offerTime) {
        Payload.Builder builder = payload.newBuilder();
        if (payload.pv != null) {
            // Only page views may start a new session, through createSidNumForPV.
            builder.pv(payload.pv.newBuilder().sid(sidOf(payload.pv.sid, true)).build());
            // The page is recorded at its own ts, falling back to offerTime when ts is unset, so
            // getLatestPageID compares event times and not processing times.
            pageHistory.add(new UBTPageIDInfo(payload.pv.page, payload.pv.ts != null ? payload.pv.ts : offerTime));
        }
        if (payload.action != null) {
            builder.action(payload.action.newBuilder().sid(sidOf(payload.action.sid, false)).build());
        }
        if (payload.metric != null) {
            builder.metric(payload.metric.newBuilder().sid(sidOf(payload.metric.sid, false)).build());
        }
        if (payload.trace != null) {
            builder.trace(payload.trace.newBuilder().sid(sidOf(payload.trace.sid, false)).build());
        }
        if (payload.monitor != null) {
            builder.monitor(payload.monitor.newBuilder().sid(sidOf(payload.monitor.sid, false)).build());
        }
        if (payload.hybrid != null) {
            builder.hybrid(payload.hybrid.newBuilder().sid(sidOf(payload.hybrid.sid, false)).build());
        }
        if (payload.malfunction != null) {
            builder.malfunction(payload.malfunction.newBuilder().sid(sidOf(payload.malfunction.sid, false)).build());
        }
        if (payload.privateTrace != null) {
            builder.privateTrace(payload.privateTrace.newBuilder().sid(sidOf(payload.privateTrace.sid, false)).build());
        }
        if (payload.exposure != null) {
            builder.exposure(payload.exposure.newBuilder().sid(sidOf(payload.exposure.sid, false)).build());
        }
        return builder.build();
    }

    private static long sidOf(Long sid, boolean pageView) {
        // 0 counts as unset, the same as null, so an explicit sid of 0 is replaced too; any other
        // value from the caller, even a negative one, is kept.
        if (sid != null && sid != 0) {
            return sid;
        }
        return pageView ? WriteSequence.createSidNumForPV() : WriteSequence.getSidSequenceNum();
    }

    /**
     * The page of the latest page view at or before ts (ms); "" when there is none.
     */
    public static String getLatestPageID(long ts) {
        String pageID = null;
        try {
            // Starting at Long.MIN_VALUE lets the first entry at or before ts win without a
            // special case.
            long latestTs = Long.MIN_VALUE;
            synchronized (pageHistory) {
                for (UBTPageIDInfo info : pageHistory) {
                    // Using >= means that, among entries with the same timestamp, the one met
                    // later in iteration wins. Example: with views A@100, B@200 and C@300, ts 250
                    // gives B and ts 50 gives "".
                    if (info.getTimeStamp() <= ts && info.getTimeStamp() >= latestTs) {
                        latestTs = info.getTimeStamp();
                        pageID = info.getPageID();
                    }
                }
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "getLatestPageID error", e);
        }
        return pageID == null ? "" : pageID;
    }
}
