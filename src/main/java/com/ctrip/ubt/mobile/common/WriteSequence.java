/*
 * Issues and caches two counters kept in the DBManager config store: the session id under UBT_SID
 * and the launch id under UBT_LAUNCHID. The stored sid is bumped only in the main process, either
 * when nothing is stored yet or after the SESSION_EXPIRY idle gap; other processes only read it. A
 * separate sid file is merged into the database once per process when it holds a larger value. The
 * static fields readSid and launchID act as per-process caches.
 */
package com.ctrip.ubt.mobile.common;

import android.content.Context;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.MsgSequenceNumFile;
import com.ctrip.ubt.mobilev2.store.DBManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 控制顺序性
 */

public class WriteSequence {

    public static MsgSequenceNumFile sidSequenceNumFile;

    private static final String LOG_TAG = "UBTMobileAgent-WriteSequence";

    /**
     * launch次数 永久累加相当设备序列号
     */
    private static long launchID = 0L;
    /**
     * sid  三十分钟更新一次
     */
    private static long readSid = -1;

    /**
     * Stays null until the sid file has been merged once; after that, createSidNumForPVFromDB does
     * not read the file again.
     */
    private static Boolean sidDBupdate;     // 是否已经将sid文件中的数据同步到数据库中

    /**
     * Creates the file handle only once, under the app's files directory; later calls keep the
     * first instance.
     */
    public static void sidFileInit(Context context) {
        if (sidSequenceNumFile == null) {
            sidSequenceNumFile = new MsgSequenceNumFile(context.getFilesDir().getPath()
                    + File.separator + "sid_sequence_num_file");
        }
    }

    public static void sequenceFileClose() {
        sequenceFileClose(sidSequenceNumFile);
    }

    /**
     * 创建SID
     */
    public synchronized static long createSidNumForPV() {
        // This method and createLaunchId share the class lock, so two threads cannot bump a stored
        // counter at the same time.
        return createSidNumForPVFromDB();
    }

    /**
     * 创建SID 如果读取成功会将sid文件中的数据同步到数据库，之后将不再读取
     */
    public static long createSidNumForPVFromDB() {
        long sid = 0;
        try {
            if (DispatcherContext.getInstance().getContext() == null) {
                return 0;
            }
            // 首先读取 数据库（有可能是更新库）中的sid
            sid = DBManager.getConfigLong("UBT_SID", 0);
            // For example, a file value of 9 with 7 in the database writes 9 back and uses it.
            // getSessionId returns 1 for a zero or failed read, so a result of 1 never overrides
            // the database.
            if (sidDBupdate == null) {
                // 从sid 文件读取sid
                long tmpsid = getSessionId();
                // 将tmpsid文件中的sid 与数据库中的sid 相比如果大于数据库sid 需要更新至 数据库中sid
                if (tmpsid != 1 && tmpsid > sid) {
                    DBManager.updateConfig("UBT_SID", String.valueOf(tmpsid));
                    sid = tmpsid;
                }
                sidDBupdate = true;
            }
            // 主进程当做数据库写入进程
            if (!UBTMobileAgent.getInstance().isRunInMainProcess()) {
                // Non-main processes never write the sid here, and they report 1 while nothing is
                // stored yet.
                return sid == 0 ? 1 : sid;
            } else {
                // 写 session 试着更新sid配置
                if (sid == 0 || sessionExpired()) {
                    sid = sid + 1;
                    DBManager.updateConfig("UBT_SID", String.valueOf(sid));
                }
                UBTMobileAgent.getInstance().lastActionTime = System.currentTimeMillis();
                updateSessionInfo(UBTMobileAgent.getInstance().lastActionTime, sid);
                // Caching the sid here lets getTempSid and getCacheSidSequenceNum return it
                // without a database read.
                readSid = sid;
            }
            return sid;
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
        return sid;
    }

    public static long getSidSequenceNumFromDB() {
        try {
            if (DispatcherContext.getInstance().getContext() == null) {
                return 0;
            }
            return DBManager.getConfigLong("UBT_SID", 1);
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
            return 0;
        }
    }

    public static long getSidSequenceNum() {

        // The cache is used only in the main process of an IBU app with the cache switch on.
        // Otherwise every call reads the database (default 1, or 0 without a context) and
        // overwrites readSid with that value.
        return isUsingCacheSid() && readSid != -1
                ? readSid
                : (WriteSequence.readSid = getSidSequenceNumFromDB());
    }

    private static boolean isUsingCacheSid() {
        if (UBTInitiator.getInstance().isIBUApp()
                && DispatcherContext.getInstance().openUseCacheSid()) {
            return UBTMobileAgent.getInstance().isRunInMainProcess();
        } else {
            return false;
        }
    }

    public static long getCacheSidSequenceNum() {
        if (readSid > 0) {
            return readSid;
        }

        return getSidSequenceNumFromDB();
    }

    /**
     * 获取临时的sid，若无此sid则返回-1
     */
    public static long getTempSid() {
        return readSid;
    }

    public synchronized static long createLaunchId() {
        return createLaunchIdFromDB();
    }

    private static long createLaunchIdFromDB() {
        long id = 0;
        try {
            if (DispatcherContext.getInstance().getContext() == null) {
                return 0;
            }
            // For example, stored 41 becomes 42. launchID is cached only when the write succeeds,
            // but 42 is returned either way.
            id = DBManager.getConfigLong("UBT_LAUNCHID", 0) + 1;
            if (DBManager.updateConfig("UBT_LAUNCHID", String.valueOf(id))) {
                launchID = id;
            }
            return id;
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
        return id;
    }

    public static long getLaunchId() {
        try {
            // Loads the stored value while the cache is unset, so a process that never created a
            // launch id still reports the last one.
            if (launchID <= 0 && DispatcherContext.getInstance().getContext() != null) {
                launchID = DBManager.getConfigLong("UBT_LAUNCHID", 0);
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
        return launchID;
    }

    /**
     * 从sid 文件中获取缓存sid
     */
    public static long getSessionId() {
        long tmpSid = 0;
        try {
            sidFileInit(DispatcherContext.getInstance().getContext());
            tmpSid = sidSequenceNumFile.read();
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
        return tmpSid == 0 ? 1 : tmpSid;
    }

    public static void readOldSidSaveToDB() {
        long tmpsid = getSessionId();

        long sid = getSidSequenceNumFromDB();

        // Unlike the merge in createSidNumForPVFromDB, this stores one past the file value: file 9
        // with database 7 gives 10.
        if (tmpsid != 1 && tmpsid > sid) {
            DBManager.updateConfig("UBT_SID", String.valueOf(tmpsid + 1));
        }
    }

    private static boolean sessionExpired() {
        // Compares idle time against the SESSION_EXPIRY config, which is 1,800,000 ms when unset.
        if (System.currentTimeMillis() - UBTMobileAgent.getInstance().lastActionTime > DispatcherContext.getInstance().getConfigInt("SESSION_EXPIRY", 1000 * 60 * 30))    //Unit is millisecond
            return true;
        else
            return false;
    }

    private static void updateSessionInfo(long millis, long sid) {
        Map<String, String> sessionInfo = new HashMap<>(4);
        sessionInfo.put("UBT_LAST_ACTIONTIME", String.valueOf(millis));
        sessionInfo.put("UBT_SID", String.valueOf(sid));
        // Both keys go through a single updateConfig call.
        DispatcherContext.getInstance().updateConfig(sessionInfo);
    }

    public static void sequenceFileClose(MsgSequenceNumFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
