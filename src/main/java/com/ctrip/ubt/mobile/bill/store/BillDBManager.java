/*
 * Keeps bill records in a local SQLite database and gives them back for upload. The singleton sets
 * up the database on first use: it deletes an older database file, deletes the current file when
 * it is above 200 MB, opens it with write-ahead logging and sets a journal size limit. Every
 * public method goes through dbisOpen, which repeats that setup until it succeeds. saveBillItems
 * adds a record's count to an existing row with the same event type, step, report type and both
 * windows, or inserts a new row. query returns the oldest rows from windows before a given time,
 * and remove deletes uploaded rows by id. Failures come back as return values, not exceptions.
 */
package com.ctrip.ubt.mobile.bill.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.bill.BillModel;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.metric.SystemInfoMetric;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillDBManager {

    private static final String LOG_TAG = "BillDBManager";
    /**
     * Null until setup succeeds, and set back to null when setup fails.
     */
    private SQLiteDatabase sqlitedb;
    /**
     * Static and set only at the end of a full setup, so a failure or missing context lets
     * dbisOpen try again.
     */
    private static boolean dbInitSucceed = false;
    private File billDBFile;
    private BillSqliteDB sqliteHelper = null;
    /**
     * Column order matches the bindArgs array in saveBillItems.
     */
    private static final String INSERT_SQL_V1 = "INSERT INTO ubt_bill (eventType,step,windowTs,windowContextTs,count,appId,appVer,reportType) VALUES(?,?,?,?,?,?,?,?)";
    /**
     * One MiB (1048576 bytes); the size cap used in dbInit is 200 of these, 209,715,200 bytes.
     */
    private static final long M_UNIT = 1048576L;

    public static BillDBManager getInstance() {
        return BillDBManagerHolder.INSTANCE;
    }

    /**
     * Setup errors are caught so getInstance always returns; the database may still be closed, in
     * which case later calls retry through dbisOpen.
     */
    private BillDBManager() {
        try {
            dbInit();
        } catch (Throwable e) {
            catchError("Error occurred during DBManagerHelper Init", e, false);
        }
    }

    // 删除老版本的数据库
    private void deleteOldBillDB() {
        try {
            Context context = DispatcherContext.getInstance().getContext();
            File oldbilldb = context.getDatabasePath("UBTBILL.db");
            if (oldbilldb != null && oldbilldb.exists()) {
                oldbilldb.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so two threads cannot run setup at once. With no context it returns without
     * setting the flag, so a later call tries again.
     */
    private synchronized void dbInit() {
        try {
            if (DispatcherContext.getInstance().getContext() == null || dbInitSucceed) {
                return;
            }

            deleteOldBillDB();

            Context context = DispatcherContext.getInstance().getContext();
            billDBFile = context.getDatabasePath("UBTBILLV2.db");
            // 控制db大小
            if (billDBFile != null && billDBFile.exists() && billDBFile.length() > M_UNIT * 200) {
                // The oversized file is deleted before opening, so the helper creates a fresh
                // empty database and all stored counts in it are lost.
                billDBFile.delete();
            }

            sqliteHelper = new BillSqliteDB(context, "UBTBILLV2.db", 1);
            sqlitedb = sqliteHelper.getWritableDatabase();
            sqlitedb.enableWriteAheadLogging();
            // journal_size_limit caps, in bytes, the journal file SQLite leaves on disk after a
            // transaction, here 4096.
            initSQLitePragma();
            dbInitSucceed = true;
        } catch (Throwable e) {
            sqlitedb = null;
            catchError("Error occurred during DBManagerHelper Init", e, false);
        }
    }

    private void initSQLitePragma() {
        Cursor cursor = null;
        try {
            String sql = "PRAGMA journal_size_limit=4096";
            cursor = sqlitedb.rawQuery(sql, null);
            // The query runs only when the cursor is read.
            cursor.moveToFirst();
        } catch (Throwable e) {
            catchError("Error occurred during initSQLitePragma", e, false);
        } finally {
            close(cursor);
        }
    }

    /**
     * Items without an event type or step return true: there is nothing to save, which is not
     * treated as a failure.
     */
    public boolean saveBillItems(BillModel billItem) {
        if (billItem == null || TextUtils.isEmpty(billItem.getEventType()) || TextUtils.isEmpty(billItem.getEventStep())) {
            return true;
        }

        if (!dbisOpen()) {
            return false;
        }

        Cursor cursor = null;
        long id = -1;
        // The two window values are numbers written into the text; event type, step and report
        // type are bound as arguments.
        String sql = "select id from ubt_bill where eventType = ? and step = ? and reportType = ? and windowTs = " + billItem.getWindowTs() + " and windowContextTs = " + billItem.getWindowContextTs();
        try {
            String [] args = new String[] {billItem.getEventType(), billItem.getEventStep(), billItem.getReportType()};
            cursor = sqlitedb.rawQuery(sql, args);
            if (cursor != null) {
                cursor.moveToFirst();
                // Takes the first matching row's id; id stays -1 when no row matches.
                if (cursor.getCount() > 0) {
                    id = cursor.getLong(0);
                }
            }

            // Merge case: a row with count 3 and an item with count 2 becomes 5; the row keeps its
            // own appId and appVer.
            if(id >= 0) {
                String updateSql = "UPDATE ubt_bill SET count = count + " + billItem.getCount() + " WHERE id = " + id;
                sqlitedb.execSQL(updateSql);
            } else {
                Object[] bindArgs = new Object[]{billItem.getEventType(), billItem.getEventStep(), billItem.getWindowTs(), billItem.getWindowContextTs(), billItem.getCount(), billItem.getAppId(), billItem.getAppVer(), billItem.getReportType()};
                sqlitedb.execSQL(INSERT_SQL_V1, bindArgs);
            }
        } catch (Throwable e) {
            catchError("Error occurred during saveBillItems", e, false);
            return false;
        } finally {
            close(cursor);
        }

        return true;
    }

    /**
     * Returns up to size rows with windowTs before the given time, oldest id first. Null means the
     * database could not be opened; an exception while reading returns the rows read so far.
     */
    public List<BillModel> query(int size, long windowTs) {
        if (!dbisOpen()) {
            return null;
        }

        List<BillModel> billQueue = new ArrayList<BillModel>();
        Cursor cursor = null;
        try {
            // The limit is bound as a string argument; SQLite converts it to a number.
            String sql = "SELECT * FROM ubt_bill where windowTs < " + windowTs + " ORDER BY id ASC LIMIT ?";
            cursor = sqlitedb.rawQuery(sql, new String[]{String.valueOf(size)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BillModel msgRaw = createMsgFromCursor(cursor);
                    if (msgRaw != null) {
                        billQueue.add(msgRaw);
                    }
                }

                if (billQueue.size() > 0) {
                    LogCatUtil.i(LOG_TAG, "query effect from sqlite, rows:" + billQueue.size());
                }
            }
        } catch (Exception e) {
        } finally {
            close(cursor);
        }

        return billQueue;
    }

    /**
     * Reads columns by name; an empty appId or appVer is filled from the current config so uploads
     * always carry them.
     */
    private BillModel createMsgFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("id"));
        String eventType = cursor.getString(cursor.getColumnIndex("eventType"));
        String step = cursor.getString(cursor.getColumnIndex("step"));
        long windowTs = cursor.getLong(cursor.getColumnIndex("windowTs"));
        long windowContextTs = cursor.getLong(cursor.getColumnIndex("windowContextTs"));
        long count = cursor.getLong(cursor.getColumnIndex("count"));
        String appId = cursor.getString(cursor.getColumnIndex("appId"));
        String appVer = cursor.getString(cursor.getColumnIndex("appVer"));

        if (TextUtils.isEmpty(appId)) {
            appId = UBTInitiator.getInstance().getMcdConfigAPPID();
        }
        if(TextUtils.isEmpty(appVer)) {
            appVer = SystemInfoMetric.getAppVer();
        }
        String reportType = cursor.getString(cursor.getColumnIndex("reportType"));
        BillModel billItem = new BillModel(id, eventType, step, windowTs, windowContextTs, count, appId, appVer);
        billItem.setReportType(reportType);
        return billItem;
    }

    /**
     * Deletes rows by id, for example ids 4, 7 and 9 give "id IN (?,?,?)" with arguments "4", "7"
     * and "9". A null or empty list returns true, and true is also returned when no row matched.
     */
    public boolean remove(List<Long> msgIdList) {
        if (msgIdList == null || msgIdList.isEmpty()) {
            return true;
        }

        if (!dbisOpen()) {
            return false;
        }

        int rows;
        try {
            final String msgidStr[] = formatMsgIds(msgIdList);

            // Same monitor as the synchronized dbInit, so a delete cannot run while setup is in
            // progress.
            synchronized (this) {
                rows = sqlitedb.delete("ubt_bill", " id IN (" + makePlaceholders(msgIdList) + ")", msgidStr);
            }
            LogCatUtil.i(LOG_TAG, "ack remove from sqlite, rows: " + rows);
            return true;
        } catch (SQLiteDatabaseLockedException e) {
            catchError("DB locked in remove", e, false);
        } catch (Throwable e) {
            catchError("Error occurred during remove", e, false);
        }
        return false;
    }

    private String[] formatMsgIds(List<Long> msgIds) {
        final String msgidStr[] = new String[msgIds.size()];
        int count = msgIds.size();
        for (int i = 0; i < count; i++) {
            msgidStr[i] = String.valueOf(msgIds.get(i));
        }
        return msgidStr;
    }

    /**
     * One "?" per id, joined by commas; the caller has already ruled out an empty list.
     */
    private String makePlaceholders(List<Long> msgIds) {
        StringBuilder placeholder = new StringBuilder("?");
        int count = msgIds.size();
        for (int i = 1; i < count; i++) {
            placeholder.append(",?");
        }
        return placeholder.toString();
    }

    /**
     * Retries setup whenever the handle is missing or setup never finished.
     */
    private boolean dbisOpen() {
        if (sqlitedb == null || !dbInitSucceed) {
            dbInit();
        }

        return sqlitedb != null && sqlitedb.isOpen();
    }

    private void close(Closeable... closeables) {
        if (closeables == null) {
            return;
        }

        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    catchError("DB Cursor Close Error", e, false);
                }
            }
        }
    }

    private void catchError(String msg, Throwable e, boolean withBackUp) {
        catchError(msg, e, withBackUp, "");
    }

    /**
     * Logs the message with withBackUp shown as isFatal and prints the stack trace; nothing is
     * rethrown.
     */
    private void catchError(String msg, Throwable e, boolean withBackUp, String realsql) {
        String error = "catch BillDBManager Error, isFatal:" + withBackUp + ",message:" + msg;
        LogCatUtil.e(LOG_TAG, error);

        if (e != null) {
            e.printStackTrace();
        }
    }

    private static class BillDBManagerHolder {

        private static final BillDBManager INSTANCE = new BillDBManager();

    }
}
