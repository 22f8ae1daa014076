/*
 * Wraps the message database. saveMessages stores a batch or hands it to Collector. getMessages
 * reads up to the configured count and prunes the result. deleteMessages and
 * increaseMessageRetryCount settle rows after a send, and checkLocalDBForAppBoot trims the store
 * once at start. Failed deletes are counted here and handed to DBDeleteFailHandle, which
 * getMessages consults when it filters. Config values pass through getConfigLong and updateConfig.
 */
package com.ctrip.ubt.mobilev2.store;

import android.text.TextUtils;

import com.ctrip.ubt.mobile.UBTBusinessManager;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTDataType;
import com.ctrip.ubt.mobile.common.UBTPriorityType;
import com.ctrip.ubt.mobile.service.ConfigService;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NumberUtil;
import com.ctrip.ubt.mobilev2.collect.Collector;
import com.ctrip.ubt.mobilev2.common.ConfigManager;
import com.ctrip.ubt.protobuf.Payload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static facade over DBManagerHelper for the collector, the senders and WriteSequence. Every
 * method catches what it meets and returns its default, because a throw would end the SaveTask
 * or a Sender loop for good.
 */
public final class DBManager {

    private static final String LOG_TAG = "UBTMobileAgent-DBManager";
    /**
     * When the DB file is over its size limit at boot, rows of this priority and below (metric and
     * exposure, the lowest the SDK gives) are dropped from the normal queue.
     */
    private static final short LACK_SPACE_PRIORITY = 3;
    /**
     * Failed deleteMessages calls in this process; sent in every payload as "delFailCount".
     */
    private static final AtomicLong deleteFailTimes = new AtomicLong(0);

    private DBManager() {
    }

    /**
     * Entries without a payload are left out: encoding them would roll back the whole batch. A
     * batch that cannot be saved goes to Collector, whose NORMAL sender can send it directly.
     */
    public static void saveMessages(List<Message> msgs) {
        try {
            if (msgs == null || msgs.isEmpty()) {
                return;
            }
            // Filtering into a new list leaves the caller's list untouched and also drops null
            // entries.
            List<Message> saveList = new ArrayList<Message>(msgs.size());
            for (Message msg : msgs) {
                if (msg != null && msg.getPayload() != null) {
                    saveList.add(msg);
                }
            }
            // A batch made only of unusable entries is neither saved nor passed to Collector.
            if (saveList.isEmpty()) {
                return;
            }
            if (DBManagerHelper.getInstance().save(saveList)) {
                // Only the filtered list is passed on, and only after save reports success.
                UBTBusinessManager.getInstance().triggerDataMessage(saveList);
            } else {
                Collector.getInstance().addSaveFailMessage(saveList);
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "saveMessages error", e);
        }
    }

    /**
     * Returns null on error; an empty list means nothing to send now.
     */
    public static List<Message> getMessages(UBTPriorityType priority) {
        try {
            // Each call reads at most getMaxQueryCount rows of the given queue; the list must be
            // modifiable, because removeUnsendable deletes from it in place.
            List<Message> messages = DBManagerHelper.getInstance().query(ConfigManager.getInstance().getMaxQueryCount(), priority);
            removeUnsendable(messages, priority);
            // Filtering comes after pruning, so both steps see the same rows; the result can be
            // empty even when rows were read.
            return DBDeleteFailHandle.getInstance().filterMessages(messages, priority);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "getMessages error", e);
            return null;
        }
    }

    /**
     * SendDataUtils leaves a row out of its packages, with no delete and no retry count, when the
     * row holds no event for its type id. A batch of only such rows would count as sent, and the
     * Sender would read the same rows again at once without sleeping. They can never be sent, so
     * they are taken out of the batch and deleted, and so are rows older than their type's TTL
     * (DispatcherContext.getTTLByType).
     */
    private static void removeUnsendable(List<Message> messages, UBTPriorityType priority) {
        List<Long> ids = new ArrayList<Long>();
        // now is read once, so every row in the batch is judged against the same instant.
        long now = System.currentTimeMillis();
        Iterator<Message> iterator = messages.iterator();
        while (iterator.hasNext()) {
            Message message = iterator.next();
            UBTDataType type = UBTDataType.valueOf(message.getTypeId());
            // A type id that UBTDataType does not know skips the TTL check, so such a row is
            // removed only when it has no event. Example: offerTime 1000, TTL 500 and now 1600
            // give 1500 < 1600, so the row has expired.
            if (!hasEvent(message) || (type != null && message.getOfferTime() + DispatcherContext.getInstance().getTTLByType(type.name()) < now)) {
                ids.add(message.getId());
                iterator.remove();
            }
        }
        if (!ids.isEmpty()) {
            LogCatUtil.d(LOG_TAG, priority + " unsendable or expired mobile-msg will be removed, rows: " + ids.size());
            // Deleting through deleteMessages means a failed delete here is counted and handed to
            // DBDeleteFailHandle like any other.
            deleteMessages(ids, priority);
        }
    }

    /**
     * Mirrors what SendDataUtils can build: the payload field for the type id, or else the first
     * entry of the legacy SubPack list for it (SubPack has no exposure).
     */
    private static boolean hasEvent(Message message) {
        int type = message.getTypeId();
        Payload payload = message.getPayload();
        if (payload != null) {
            // The array index is the type id: 0 pv, 1 action, 2 metric, 3 trace, 4 monitor, 5
            // hybrid, 6 malfunction, 7 privateTrace, 8 exposure; the order must stay in step with
            // those ids.
            Object[] events = {payload.pv, payload.action, payload.metric, payload.trace, payload.monitor,
                    payload.hybrid, payload.malfunction, payload.privateTrace, payload.exposure};
            // A negative or too large id gives false rather than an index error. Example: type id
            // 2 with no metric returns false even when pv is set.
            return type >= 0 && type < events.length && events[type] != null;
        }
        // Reached only when the payload is null.
        com.ctrip.ubt.protobuf.Package.SubPack subPack = message.getSubPack();
        if (subPack == null) {
            return false;
        }
        List<?>[] events = {subPack.pv, subPack.action, subPack.metric, subPack.trace, subPack.monitor,
                subPack.hybrid, subPack.malfunction, subPack.privateTrace};
        // With only eight entries, type id 8 is always false for a SubPack message.
        return type >= 0 && type < events.length && !events[type].isEmpty() && events[type].get(0) != null;
    }

    /**
     * True only when the delete ran. Ids whose delete failed are kept by DBDeleteFailHandle, so
     * they are not sent again before the next boot deletes them.
     */
    public static boolean deleteMessages(List<Long> ids, UBTPriorityType priority) {
        try {
            if (ids == null || ids.isEmpty()) {
                // Nothing to delete counts as success, so callers need no empty check.
                return true;
            }
            if (DBManagerHelper.getInstance().remove(ids, priority)) {
                return true;
            }
            // Only a delete that ran and reported failure is counted; an exception goes to the
            // catch and is neither counted nor recorded.
            deleteFailTimes.incrementAndGet();
            DBDeleteFailHandle.getInstance().addDeleteFailMsgIds(ids, priority);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "deleteMessages error", e);
        }
        return false;
    }

    public static void increaseMessageRetryCount(List<Long> ids, UBTPriorityType priority) {
        try {
            if (ids == null || ids.isEmpty()) {
                return;
            }
            // The ids and queue are passed to DBManagerHelper.update unchanged; null or empty
            // lists never reach it.
            DBManagerHelper.getInstance().update(ids, priority);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "increaseMessageRetryCount error", e);
        }
    }

    /**
     * Returns def when the key is absent or its value is not a whole number.
     */
    public static long getConfigLong(String key, long def) {
        try {
            String value = DBManagerHelper.getInstance().queryConfigByKey(key, null);
            // Surrounding spaces are trimmed before parsing; an empty value returns def without
            // any parsing.
            return TextUtils.isEmpty(value) ? def : NumberUtil.filterLong(value.trim(), def);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "getConfigLong error", e);
            return def;
        }
    }

    public static boolean updateConfig(String key, String value) {
        try {
            return DBManagerHelper.getInstance().updateConfig(key, value);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "updateConfig error", e);
            return false;
        }
    }

    public static long getDeleteFailTimes() {
        return deleteFailTimes.get();
    }

    /**
     * Boot-time upkeep of the main process: deletes again the ids whose delete failed earlier,
     * trims each queue to getDBCapacity rows, and drops low-priority rows when the file is over
     * getDBMaxFileSize. What was cleaned is kept in the setting "latest_clean_db_info", which
     * HttpErrorHandler sends with its reports.
     */
    public static void checkLocalDBForAppBoot() {
        try {
            // Re-deleting first removes the rows that earlier deletes missed, before the row
            // counts below are taken.
            DeleteMsgStatusModel normalStatus = DBDeleteFailHandle.getInstance().reDeleteMsgIDs(UBTPriorityType.NORMAL);
            DeleteMsgStatusModel realtimeStatus = DBDeleteFailHandle.getInstance().reDeleteMsgIDs(UBTPriorityType.REALTIME);
            LogCatUtil.i(LOG_TAG, "reDeleteMsgIDs " + normalStatus + ", " + realtimeStatus);

            DBManagerHelper helper = DBManagerHelper.getInstance();
            StringBuilder cleanInfo = new StringBuilder();
            int capacity = ConfigManager.getInstance().getDBCapacity();
            // Each queue is trimmed on its own against the same capacity.
            for (UBTPriorityType priority : new UBTPriorityType[]{UBTPriorityType.NORMAL, UBTPriorityType.REALTIME}) {
                long rowCount = helper.getRowCount(priority);
                if (rowCount > capacity) {
                    // Example: 12000 rows against a capacity of 10000 removes 2000 rows and
                    // appends "NORMAL overMax:2000;".
                    helper.removeIfOverMax((int) (rowCount - capacity), priority);
                    cleanInfo.append(priority).append(" overMax:").append(rowCount - capacity).append(';');
                }
            }
            // getDBFileKBytes is in KiB, getDBMaxFileSize in bytes.
            double fileKBytes = helper.getDBFileKBytes();
            // Example: 5120 KiB is 5242880 bytes, which is compared with the limit in bytes; only
            // the NORMAL queue loses its low-priority rows.
            if (fileKBytes * 1024 > ConfigManager.getInstance().getDBMaxFileSize()) {
                helper.removeIfLackSpace(LACK_SPACE_PRIORITY, UBTPriorityType.NORMAL);
                cleanInfo.append("lackSpace fileKBytes:").append(fileKBytes).append(';');
            }
            // The setting is written only when something was cleaned, so a boot that cleans
            // nothing leaves the previous record in place.
            if (cleanInfo.length() > 0) {
                cleanInfo.append("ts:").append(System.currentTimeMillis());
                ConfigService.updateSettings(DispatcherContext.getInstance().getContext(), "latest_clean_db_info", cleanInfo.toString());
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "checkLocalDBForAppBoot error", e);
        }
    }
}
