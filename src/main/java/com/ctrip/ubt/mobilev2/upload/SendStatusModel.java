/*
 * Holds running counters for one sender priority. Callers add send attempts, whether successful or
 * failed, and message counts as they go, read them back, and reset to begin a new window. Every
 * method synchronizes on the instance, so a reset cannot interleave with an add or a read.
 */
package com.ctrip.ubt.mobilev2.upload;

import com.ctrip.ubt.mobile.common.UBTPriorityType;

/**
 * Send counters of one sender priority since startTimeStamp. Send times are success times plus
 * fail times; the message count is everything handed to a send.
 */
public class SendStatusModel {

    /**
     * Set at construction and again at each reset, so it marks the start of the window the
     * counters cover.
     */
    private long startTimeStamp;
    private long successSendMsgTimes;
    private long failSendMsgTimes;
    private long successSendMsgCount;
    private long sendTotallyMsgCount;

    /**
     * SendStatusManager keeps one model per priority; the priority only names which one.
     */
    public SendStatusModel(UBTPriorityType priorityType) {
        this.startTimeStamp = System.currentTimeMillis();
    }

    public synchronized void addSuccessSendMsgTimes(long times) {
        successSendMsgTimes += times;
    }

    public synchronized void addFailSendMsgTimes(long times) {
        failSendMsgTimes += times;
    }

    public synchronized void addSuccessSendMsgCount(long count) {
        successSendMsgCount += count;
    }

    public synchronized void addSendTotallyMsgCount(long count) {
        sendTotallyMsgCount += count;
    }

    public synchronized long getStartTimeStamp() {
        return startTimeStamp;
    }

    public synchronized long getSendMsgTimes() {
        // For example, 3 successes and 1 failure give 4. Both fields are read under the same lock,
        // so the sum never mixes two moments.
        return successSendMsgTimes + failSendMsgTimes;
    }

    public synchronized long getSuccessSendMsgTimes() {
        return successSendMsgTimes;
    }

    public synchronized long getFailSendMsgTimes() {
        return failSendMsgTimes;
    }

    public synchronized long getSendMsgCount() {
        return sendTotallyMsgCount;
    }

    public synchronized long getSuccessSendMsgCount() {
        return successSendMsgCount;
    }

    /**
     * Zeros all four counters and restarts the window; anything added afterwards counts toward the
     * new window only.
     */
    public synchronized void reset() {
        successSendMsgTimes = 0;
        failSendMsgTimes = 0;
        successSendMsgCount = 0;
        sendTotallyMsgCount = 0;
        startTimeStamp = System.currentTimeMillis();
    }
}
