/*
 * Tracks the IDs of messages whose database deletion failed, in one in-memory set per priority
 * (NORMAL and REALTIME), and mirrors each set to a plain-text file with one ID per line. Before a
 * batch is sent, filterMessages drops messages listed in the set and then holds back retried
 * messages until their backoff interval has passed. constructDeleteFailMsgIDSet reloads the files
 * into the sets, and reDeleteMsgIDs later reads a file, removes it and retries those deletions in
 * batches. Counts of failed IDs and of dropped messages are stored through ConfigService and read
 * back, then reset to zero, by getDeleteMsgIDsCountFromSP. Most paths do nothing unless
 * DispatcherContext reports the DB optimisation switch as on.
 */
package com.ctrip.ubt.mobilev2.store;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTPriorityType;
import com.ctrip.ubt.mobile.service.ConfigService;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NumberUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DB删除失败消息处理
 * <p>
 * 缓存删除失败的消息ID，并保存到文件；从文件加载删除失败的消息ID到内存；统计并存储删除失败消息ID的数量
 * <p>
 * 从文件中读取需要删除的消息ID，重新调用删除方法
 * <p>
 * 重发消息前，根据缓存的失败消息集合，过滤消息
 * <p>
 * 重发退避策略 即重发次数增加，则重发间隔时间增加
 */
public class DBDeleteFailHandle {

    /**
     * Settings keys under which saveDeleteMsgIDsCountToSP stores the counts and
     * getDeleteMsgIDsCountFromSP reads and zeroes them.
     */
    public static final String DeleteFailMsgCountKey = "deleteFailMsgCount";
    public static final String DeleteFailRTMsgCountKey = "deleteFailRTMsgCount";
    public static final String ReduceDuplicateCountKey = "reduceDuplicateCount";
    private static final String LOG_TAG = "DBDeleteFailHandle";
    /**
     * Size threshold checked before adding. Because the check runs before addAll, a set of 10000
     * can still grow by a whole batch, e.g. 10000 + 500 = 10500 entries.
     */
    private static int MAXDeleteFailMsgSize = 10000;
    /**
     * Static sets shared by every caller of the singleton. getMsgIdsSetByPriority sends NORMAL IDs
     * to the first set and REALTIME IDs to the second.
     */
    private static Set<Long> deleteFailMsgIdsSet = new HashSet<Long>();
    private static Set<Long> deleteFailRTMsgIdsSet = new HashSet<Long>();
    /**
     * Base retry interval in milliseconds, multiplied by a power of two in
     * filterRetryMessagesByTs.
     */
    private static long RetryIntervalTS = 10 * 1000;// 10s
    /**
     * Number of messages dropped by filterDeleteFailMessages, null entries included. It only
     * grows, and saveDeleteMsgIDsCountToSP writes it to settings.
     */
    private long reduceDuplicateCount = 0;

    /**
     * Lazily created through the holder class below, so the instance is built on the first call.
     */
    public static DBDeleteFailHandle getInstance() {
        return DBDeleteFailHandle.DBDeleteFailHandleHolder.INSTANCE;
    }

    /**
     * Nothing is recorded for a null or empty list, when the optimisation switch is off, or for a
     * priority other than NORMAL or REALTIME. Any exception is logged and swallowed.
     */
    public void addDeleteFailMsgIds(List<Long> ids, UBTPriorityType priority) {
        try {
            if (ids == null || ids.isEmpty()) {
                return;
            }

            if (!DispatcherContext.getInstance().openDBOptimize()) {
                return;
            }

            Set<Long> deleteFailMsgIdsSet = getMsgIdsSetByPriority(priority);
            if (deleteFailMsgIdsSet == null) {
                return;
            }

            // Once the set has passed the threshold, the incoming IDs are not added. The existing
            // set is written to file instead, and with isOverride true that write is skipped when
            // the file already exists.
            if (deleteFailMsgIdsSet.size() <= MAXDeleteFailMsgSize) {
                deleteFailMsgIdsSet.addAll(ids);
            } else {
                // 把failMsgIds写入file中
                saveDeleteFailMsgIdToFile(deleteFailMsgIdsSet, priority, true);
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "addDeleteFailMsgIds exception", e);
        }
    }

    /**
     * The order matters: IDs known to be undeletable are dropped first, and only the remaining
     * messages go through the retry-interval check.
     */
    public List<Message> filterMessages(List<Message> sentMessages, UBTPriorityType priority) {
        return filterRetryMessagesByTs(filterDeleteFailMessages(sentMessages, priority), priority);
    }

    /**
     * 根据删除失败的消息ID集合，过滤重复的消息
     */
    private List<Message> filterDeleteFailMessages(List<Message> sentMessages, UBTPriorityType priority) {
        // The input list itself is returned when filtering is off, the input is null or empty, or
        // the set is empty or null. Otherwise a new list is returned; if an exception occurs
        // midway, it holds only the messages kept so far.
        List<Message> filterMsgs = new ArrayList<>();

        try {
            if (!DispatcherContext.getInstance().openDBOptimize()) {
                return sentMessages;
            }

            if (sentMessages == null || sentMessages.isEmpty()) {
                return sentMessages;
            }

            Set<Long> deleteFailMsgIdsSet = getMsgIdsSetByPriority(priority);
            if (deleteFailMsgIdsSet == null || deleteFailMsgIdsSet.isEmpty()) {
                return sentMessages;
            }
            Message tmpMsg = null;
            for (int i = 0; i < sentMessages.size(); i++) {
                tmpMsg = sentMessages.get(i);
                // A null entry is dropped and counted the same way as a message whose ID is in the
                // failed set.
                if (tmpMsg == null || deleteFailMsgIdsSet.contains(tmpMsg.getId())) {
                    reduceDuplicateCount++;
                } else {
                    filterMsgs.add(tmpMsg);
                }
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "filterDeleteFailMessages exception", e);
        }

        return filterMsgs;
    }

    /**
     * Returns null for any other priority, including null, and callers treat that as nothing to
     * do.
     */
    private Set<Long> getMsgIdsSetByPriority(UBTPriorityType priority) {
        if (UBTPriorityType.NORMAL == priority) {
            return deleteFailMsgIdsSet;
        } else if (UBTPriorityType.REALTIME == priority) {
            return deleteFailRTMsgIdsSet;
        }
        return null;
    }

    /**
     * Clears the old set before replacing it with a new empty one, so any other reference still
     * held to the old set also sees it emptied.
     */
    private void resetMsgIdsSetByPriority(UBTPriorityType priority) {
        try {
            if (UBTPriorityType.NORMAL == priority) {
                deleteFailMsgIdsSet.clear();
                deleteFailMsgIdsSet = new HashSet<>();
            } else if (UBTPriorityType.REALTIME == priority) {
                deleteFailRTMsgIdsSet.clear();
                deleteFailRTMsgIdsSet = new HashSet<>();
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "resetMsgIdsSetByPriority exception", e);
        }
    }

    /**
     * Loads both priorities' files into memory without deleting them. IDs already in a set are
     * merged, since a set keeps no duplicates.
     */
    public void constructDeleteFailMsgIDSet() {

        if (!DispatcherContext.getInstance().openDBOptimize()) {
            return;
        }

        readLastDeleteFailMsgIDFromFile(UBTPriorityType.NORMAL);
        readLastDeleteFailMsgIDFromFile(UBTPriorityType.REALTIME);
    }

    /**
     * 从文件加载删除失败的消息ID到内存
     */
    private void readLastDeleteFailMsgIDFromFile(UBTPriorityType priority) {
        try {
            List<String> deleteFailMsgIds = readDeleteFailMsgIdFromFile(priority);
            if (deleteFailMsgIds != null && !deleteFailMsgIds.isEmpty()) {
                Set<Long> deleteFailMsgIdsSet = getMsgIdsSetByPriority(priority);
                for (int i = 0; i < deleteFailMsgIds.size(); i++) {
                    // Blank lines are skipped, and each other line is converted by
                    // NumberUtil.formatToLong before being added.
                    if (!TextUtils.isEmpty(deleteFailMsgIds.get(i)) && deleteFailMsgIdsSet != null) {
                        deleteFailMsgIdsSet.add(NumberUtil.formatToLong(deleteFailMsgIds.get(i)));
                    }
                }
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "readLastDeleteFailMsgIDFromFile exception", e);
        }
    }

    /**
     * When priority is null, the switch is off, or the file is missing or empty, returns a fresh
     * DeleteMsgStatusModel with none of the setters below applied.
     */
    public DeleteMsgStatusModel reDeleteMsgIDs(UBTPriorityType priority) {
        DeleteMsgStatusModel statusModel = new DeleteMsgStatusModel();
        if (priority == null) {
            return statusModel;
        }

        if (!DispatcherContext.getInstance().openDBOptimize()) {
            return statusModel;
        }

        List<String> deleteFailMsgIds = readDeleteFailMsgIdFromFile(priority);
        if (deleteFailMsgIds == null || deleteFailMsgIds.isEmpty()) {
            return statusModel;
        }

        List<Long> deleteMsgIds = new ArrayList<>();
        for (int i = 0; i < deleteFailMsgIds.size(); i++) {
            Long id = null;
            try {
                // Lines that are not valid longs are skipped, so the reported count covers only
                // the parsed IDs.
                id = Long.parseLong(deleteFailMsgIds.get(i));
            } catch (Exception e) {
                // 忽略无效的ID
            }
            if (id != null) {
                deleteMsgIds.add(id);
            }
        }

        // The file is removed before the database call, so these IDs are attempted once. A failed
        // batch here does not write them back to the file.
        try {
            // 删除文件
            deleteSaveFile(priority);

            // 这里只做删除一次
            int deleteSuccessCount = innerDeleteMessages(deleteMsgIds, priority);
            statusModel.setDeleteMsgCount(deleteMsgIds.size());
            // Success means every parsed ID was in a batch that DBManager reported as deleted. For
            // example, 2000 IDs with the last batch failing give 1980 of 2000 and success false.
            statusModel.setDeleteMsgSuccess(deleteSuccessCount == deleteMsgIds.size());
            statusModel.setPriorityType(priority);
            statusModel.setDeleteMsgSuccessCount(deleteSuccessCount);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "reDeleteMsgIDs exception", e);
        }

        return statusModel;
    }

    /**
     * 为减少DB操作时间，每次删除slaveSQL_DeleteCount条UBTMessage
     */
    private int innerDeleteMessages(List<Long> ids, UBTPriorityType priority) {
        // Splits the IDs into consecutive sublists of at most 990 and counts the IDs of each batch
        // for which DBManager.deleteMessages returns true; for example, 2500 IDs become batches of
        // 990, 990 and 520. An exception stops the loop, and the count so far is returned.
        int deleteSuccessCount = 0;
        try {
            final int slaveSQL_DeleteCount = 990;
            int sqlStartIndex = 0;
            while (sqlStartIndex < ids.size()) {
                int tmpSlaveSQL_DeleteCount = slaveSQL_DeleteCount;
                // Shrinks the last batch to whatever is left, so subList never runs past the end
                // of the list.
                if ((sqlStartIndex + slaveSQL_DeleteCount) > ids.size()) {
                    tmpSlaveSQL_DeleteCount = ids.size() - sqlStartIndex;
                }
                List<Long> tmpIds = ids.subList(sqlStartIndex, sqlStartIndex + tmpSlaveSQL_DeleteCount);
                if (DBManager.deleteMessages(tmpIds, priority)) {
                    deleteSuccessCount += tmpIds.size();
                }
                sqlStartIndex += tmpSlaveSQL_DeleteCount;
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "innerDeleteMessages exception", e);
        }
        return deleteSuccessCount;
    }

    /**
     * Does nothing when no path can be built, and a failed delete is not reported.
     */
    private void deleteSaveFile(UBTPriorityType priority) {
        String deleteFailMsgIdPath = getDeleteFailMsgIdFilePath(priority);
        if (TextUtils.isEmpty(deleteFailMsgIdPath)) {
            return;
        }

        File f;
        try {
            f = new File(deleteFailMsgIdPath);
            if (f.exists()) {
                f.delete();
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "deleteSaveFile exception", e);
        }
    }

    /**
     * Writes every ID in the given set, one per line. Because FileWriter is opened without append,
     * any earlier content is replaced rather than extended. A null or empty set, or an empty path,
     * writes nothing.
     */
    public void saveDeleteFailMsgIdToFile(Set<Long> deleteFailMsgIdsSet, UBTPriorityType priorityType,
                                          boolean isOverride) {
        if (deleteFailMsgIdsSet == null || deleteFailMsgIdsSet.isEmpty()) {
            return;
        }

        String deleteFailMsgIdPath = getDeleteFailMsgIdFilePath(priorityType);
        if (TextUtils.isEmpty(deleteFailMsgIdPath)) {
            return;
        }

        File file = new File(deleteFailMsgIdPath);
        if (!file.exists()) {
            try {
                // A failed create is ignored. The FileWriter below still tries to open the file,
                // and any error there is ignored too.
                file.createNewFile();
            } catch (Exception e) {
                // ignore
            }
        } else {
            // 文件已存在时，isOverride为true则不再写入
            if (isOverride) {
                return;
            }
        }

        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            for (Long missId : deleteFailMsgIdsSet) {
                bufferedWriter.write(String.valueOf(missId));
                bufferedWriter.newLine();
                // Flushing after each line pushes every ID to the file as it is written, rather
                // than only at close.
                bufferedWriter.flush();
            }
            bufferedWriter.close();
        } catch (Exception e) {
            // ignore
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception ex) {
                    //Ignore this exception
                }
            }
        }

    }

    /**
     * Returns the raw lines, which may be blank or non-numeric. A missing or unreadable file
     * yields an empty list, or only the lines read before the error.
     */
    public List<String> readDeleteFailMsgIdFromFile(UBTPriorityType priorityType) {
        List<String> deleteFailMsgIds = new ArrayList<String>();
        String deleteFailMsgIdPath = getDeleteFailMsgIdFilePath(priorityType);
        if (TextUtils.isEmpty(deleteFailMsgIdPath)) {
            return deleteFailMsgIds;
        }

        File file = new File(deleteFailMsgIdPath);
        try (InputStreamReader inputReader = new InputStreamReader(new FileInputStream(file));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line;
            while (null != (line = bufReader.readLine())) {
                deleteFailMsgIds.add(line);
            }
        } catch (Exception e) {
            // Ignore this exception
        }

        return deleteFailMsgIds;
    }

    /**
     * Passes isOverride false, so both files are rewritten from the current sets. An empty set
     * leaves its file untouched.
     */
    public void saveDeleteMsgToFileWhenEnterBackground() {
        saveDeleteFailMsgIdToFile(deleteFailMsgIdsSet, UBTPriorityType.NORMAL, false);
        saveDeleteFailMsgIdToFile(deleteFailRTMsgIdsSet, UBTPriorityType.REALTIME, false);
    }

    /**
     * Only positive values are written, so a key whose count is now zero keeps whatever value it
     * held before. reduceDuplicateCount is not reset here, so repeated calls store the running
     * total.
     */
    public void saveDeleteMsgIDsCountToSP() {
        try {
            Map<String, String> settings = new HashMap<>();
            if (deleteFailMsgIdsSet != null && deleteFailMsgIdsSet.size() > 0) {
                settings.put(DeleteFailMsgCountKey, String.valueOf(deleteFailMsgIdsSet.size()));
            }
            if (deleteFailRTMsgIdsSet != null && deleteFailRTMsgIdsSet.size() > 0) {
                settings.put(DeleteFailRTMsgCountKey, String.valueOf(deleteFailRTMsgIdsSet.size()));
            }
            if (reduceDuplicateCount > 0) {
                settings.put(ReduceDuplicateCountKey, String.valueOf(reduceDuplicateCount));
            }

            ConfigService.addInfoToSettings(DispatcherContext.getInstance().getContext(), settings);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "saveDeleteMsgIDsCountToSP exception", e);
        }
    }

    /**
     * Read-and-reset: each positive stored count is put into the returned map and then set to "0"
     * in settings, so a second call returns only counts stored since the first. Keys with a zero
     * count are absent from the map.
     */
    public Map<String, String> getDeleteMsgIDsCountFromSP() {
        Map<String, String> uploadInfo = new HashMap<>();
        try {
            long originDeleteFailCount = ConfigService
                    .getSettingsLongValue(DispatcherContext.getInstance().getContext(), DeleteFailMsgCountKey, 0L);

            long originDeleteRTFailCount = ConfigService
                    .getSettingsLongValue(DispatcherContext.getInstance().getContext(), DeleteFailRTMsgCountKey, 0L);

            long originReduceDuplicateCount = ConfigService
                    .getSettingsLongValue(DispatcherContext.getInstance().getContext(), ReduceDuplicateCountKey, 0L);

            if (originDeleteFailCount > 0) {
                uploadInfo.put(DeleteFailMsgCountKey, String.valueOf(originDeleteFailCount));
                ConfigService
                        .updateSettings(DispatcherContext.getInstance().getContext(), DeleteFailMsgCountKey, "0");
            }

            if (originDeleteRTFailCount > 0) {
                uploadInfo.put(DeleteFailRTMsgCountKey, String.valueOf(originDeleteRTFailCount));
                ConfigService
                        .updateSettings(DispatcherContext.getInstance().getContext(), DeleteFailRTMsgCountKey, "0");
            }

            if (originReduceDuplicateCount > 0) {
                uploadInfo.put(ReduceDuplicateCountKey, String.valueOf(originReduceDuplicateCount));
                ConfigService
                        .updateSettings(DispatcherContext.getInstance().getContext(), ReduceDuplicateCountKey, "0");
            }

        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "saveDeleteMsgIDsCountToSP exception", e);
        }

        return uploadInfo;
    }

    /**
     * An unknown priority or a null context yields an empty string, which every caller treats as a
     * signal to skip the file operation.
     */
    private String getDeleteFailMsgIdFilePath(final UBTPriorityType priority) {
        String fileName = "";
        if (UBTPriorityType.NORMAL == priority) {
            fileName = "deleteFailMsg_ubt";
        } else if (UBTPriorityType.REALTIME == priority) {
            fileName = "deleteFailRTMsg_ubt";
        }

        if (TextUtils.isEmpty(fileName)) {
            return "";
        }

        Context context = DispatcherContext.getInstance().getContext();
        if (context != null) {
            // Each priority has its own file in the app's private files directory.
            return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
        }
        return "";
    }

    /**
     * The JVM initialises this nested class only on first access to INSTANCE, so the instance is
     * created lazily and only once.
     */
    private static class DBDeleteFailHandleHolder {
        private static final DBDeleteFailHandle INSTANCE = new DBDeleteFailHandle();
    }

    /**
     * Returns the input list itself when the interval switch is off or the input is null or empty.
     * Otherwise it returns a new list without null entries and without messages still inside their
     * backoff window.
     */
    public List<Message> filterRetryMessagesByTs(List<Message> sentMessages, UBTPriorityType priority) {
        List<Message> filterMsgs = new ArrayList<Message>();
        try {
            if (!DispatcherContext.getInstance().openRetryIntervalResize()) {
                return sentMessages;
            }

            if (sentMessages == null || sentMessages.isEmpty()) {
                return sentMessages;
            }

            //过滤根据TS过滤重新上传消息，在retry为0、1、2时，直接发送，不需要过滤
            //retry为n(n>2)时，间隔ts为 2^(n/2) * 10s（n/2取整）
            //retry超过18时，统一按照retry为18处理
            Message tmpMsg = null;
            int maxRetryStep = 18;
            int step = 0;
            for (int i = 0; i < sentMessages.size(); i++) {
                tmpMsg = sentMessages.get(i);
                if (tmpMsg == null) {
                    continue;
                }

                // Worked values: retry 3 gives step/2 = 1 and a 20 s wait, retry 5 gives 2 and a
                // 40 s wait, and retry 18 or more gives 2^9 × 10 s = 5120 s. The wait is counted
                // from getOfferTime and compared with System.currentTimeMillis. A negative retry
                // also falls under step < 3 and passes.
                step = Math.min(tmpMsg.getRetry(), maxRetryStep);
                if (step < 3
                        || (step > 2 && ((long) (Math.pow(2, step / 2) * RetryIntervalTS) + tmpMsg.getOfferTime()
                        <= System.currentTimeMillis()))) {
                    filterMsgs.add(tmpMsg);
                }
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "filterRetryMessagesByTs exception", e);
        }

        return filterMsgs;
    }
}
