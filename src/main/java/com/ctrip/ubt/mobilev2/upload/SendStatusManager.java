/*
 * Keeps running send statistics for the NORMAL and REALTIME priorities and hands them out as a
 * string map. Senders call updateSendSuccessStatus or updateSendFailStatus after each attempt.
 * getSendStatus turns one priority's model into keys and then resets it, so each snapshot covers
 * only the sends since the previous read. All three do nothing unless
 * DispatcherContext.openLogSendStatus() is true, and each catches any Throwable, so counting
 * cannot break a send.
 */
package com.ctrip.ubt.mobilev2.upload;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.UBTPriorityType;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NumberUtil;

import java.util.HashMap;
import java.util.Map;

public class SendStatusManager {
    private static final String tag = "SendStatusManager";

    private SendStatusModel realTimeSend = new SendStatusModel(UBTPriorityType.REALTIME);
    private SendStatusModel normalSend = new SendStatusModel(UBTPriorityType.NORMAL);
    private long loadDataTimes = 0;

    public static SendStatusManager getInstance() {
        return SendStatusManagerHolder.INSTANCE;
    }

    private static class SendStatusManagerHolder {
        /**
         * The JVM initializes this nested class only on first use, so the instance is created on
         * the first getInstance call.
         */
        private static final SendStatusManager INSTANCE = new SendStatusManager();
    }

    /**
     * Any other priority, null included, gives null, and every caller then returns without
     * recording.
     */
    private SendStatusModel getSendStatusByType(UBTPriorityType priorityType) {
        if (priorityType == UBTPriorityType.NORMAL) {
            return normalSend;
        } else if (priorityType == UBTPriorityType.REALTIME) {
            return realTimeSend;
        }
        return null;
    }

    /**
     * The counter is incremented before it is returned, so the first call yields 1 and the second
     * yields 2. getSendStatus never resets it.
     */
    public long getCurrentLoadDataTimes() {
        loadDataTimes = loadDataTimes + 1;
        return loadDataTimes;
    }

    public void updateSendSuccessStatus(UBTPriorityType priorityType, long sendSuccessCount, long sendTotalCount) {
        try {
            if (!DispatcherContext.getInstance().openLogSendStatus()) {
                return;
            }
            SendStatusModel sendStatusModel = getSendStatusByType(priorityType);
            if (sendStatusModel == null) {
                return;
            }

            // One success adds 1 to the attempt count and adds message counts to the other two
            // totals. For example, a batch of 50 with 48 accepted adds 1, 48 and 50.
            sendStatusModel.addSuccessSendMsgTimes(1);
            sendStatusModel.addSuccessSendMsgCount(sendSuccessCount);
            sendStatusModel.addSendTotallyMsgCount(sendTotalCount);
        } catch (Throwable throwable) {
            LogCatUtil.e(tag, "updateSendStatus exception", throwable);
        }

    }

    public void updateSendFailStatus(UBTPriorityType priorityType, long sendTotalCount) {
        try {
            if (!DispatcherContext.getInstance().openLogSendStatus()) {
                return;
            }
            SendStatusModel sendStatusModel = getSendStatusByType(priorityType);
            if (sendStatusModel == null) {
                return;
            }

            // A failed attempt still adds its messages to the total, so both success rates read
            // later go down.
            sendStatusModel.addFailSendMsgTimes(1);
            sendStatusModel.addSendTotallyMsgCount(sendTotalCount);
        } catch (Throwable throwable) {
            LogCatUtil.e(tag, "updateSendStatus exception", throwable);
        }
    }

    public Map<String, String> getSendStatus(UBTPriorityType priorityType) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            if (!DispatcherContext.getInstance().openLogSendStatus()) {
                return result;
            }
            SendStatusModel sendStatusModel = getSendStatusByType(priorityType);

            // REALTIME keys carry the rt_ prefix and NORMAL keys have none, so the two maps never
            // share a key name.
            String pk = "";
            if (UBTPriorityType.REALTIME == priorityType) {
                pk = "rt_";
            }

            if (sendStatusModel == null) {
                return result;
            }

            // Only NORMAL reports its period start and the milliseconds elapsed since then.
            if (UBTPriorityType.NORMAL == priorityType) {
                result.put("sendStartTS", String.valueOf(sendStatusModel.getStartTimeStamp()));
                result.put("sendDuration", String.valueOf(System.currentTimeMillis() -
                        sendStatusModel.getStartTimeStamp()));
            }

            result.put(pk + "sendTimes", String.valueOf(sendStatusModel.getSendMsgTimes()));
            result.put(pk + "failSendTimes", String.valueOf(sendStatusModel.getFailSendMsgTimes()));
            result.put(pk + "sendMsgCount", String.valueOf(sendStatusModel.getSendMsgCount()));
            result.put(pk + "successSendMsgCount", String.valueOf(sendStatusModel.getSuccessSendMsgCount()));
            // Both rates pass the success figure first and the total second to
            // NumberUtil.getPercentValue.
            result.put(pk + "successSendTimeRate", NumberUtil.getPercentValue(sendStatusModel.getSuccessSendMsgTimes(), sendStatusModel.getSendMsgTimes()));
            result.put(pk + "successSendMsgCountRate", NumberUtil.getPercentValue(sendStatusModel.getSuccessSendMsgCount(), sendStatusModel.getSendMsgCount()));
            // Resetting after the read starts a fresh window. An exception earlier skips the reset
            // and returns whatever keys were already put.
            sendStatusModel.reset();
        } catch (Throwable throwable) {
            LogCatUtil.e(tag, "getSendStatus exception", throwable);
        }
        return result;
    }

}
