/*
 * Keeps mobile event messages and key-value settings in a single SQLite file, UBTMSG.db, behind a
 * lazily created singleton. Messages go to one of two tables: a real-time queue, ubt_msg_rt, or a
 * normal queue, ubt_msg. They are read back newest first, have a retry counter bumped when sending
 * fails, and are deleted by id once acknowledged or when space runs short. Every public operation
 * first calls dbisOpen, which re-runs dbInit until opening succeeds, so a missing Android context
 * or a failed open only delays work. Failures are caught and routed through catchError to
 * ErrorHandler rather than thrown to callers.
 */
package com.ctrip.ubt.mobilev2.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.bill.UBTBillManager;
import com.ctrip.ubt.mobile.bill.UBTEventStep;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTDataType;
import com.ctrip.ubt.mobile.common.UBTPriorityType;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobilev2.common.ConfigManager;
import com.ctrip.ubt.mobilev2.common.ErrorHandler;
import com.ctrip.ubt.protobuf.Payload;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBManagerHelper {
    /**
     * Created in dbInit and closed by closeDB; it produces the writable handle kept in sqlitedb.
     */
    private SqliteDBHelper sqliteHelper;
    /**
     * Null means the database is not usable; dbisOpen re-runs dbInit whenever it finds null.
     * getTotallyRowCount briefly points this at a read-only handle and sets it back to null.
     */
    private SQLiteDatabase sqlitedb;
    /**
     * Path of UBTMSG.db under the app's database directory, used both for the size check in dbInit
     * and by getDBFileKBytes.
     */
    private File dataBaseFile;
    /**
     * Static, so the flag is shared by every caller. In this class only save sets it, on
     * SQLiteFullException, and only resetDB clears it.
     */
    private static boolean dbIsFull = false;
    private static boolean dbInitSucceed = false;
    /**
     * One mebibyte, 1,048,576 bytes, used to express the size limit in dbInit.
     */
    private static final long M_UNIT = 1024 * 1024;
    private static final String LOG_TAG = "UBTMobileAgent-DBManagerHelper";
    private static final String DB_ERROR_SQLITEERR = "SQLiteException in ";

    /**
     * Constant: INSERT_RT_SQL
     * 实时队列
     */
    private static final String INSERT_RT_SQL = "INSERT INTO ubt_msg_rt (type,ts,msg_data) VALUES(?,?,?)";//Table: ubt_msg_rt
    /**
     * Constant: INSERT_SQL
     * 普通队列
     */
    private static final String INSERT_SQL = "INSERT INTO ubt_msg (type,priority,ts,msg_data) VALUES(?,?,?,?)";//Table: ubt_msg

    /**
     * The V1 statements also write the ext column; saveMsg always writes 1 there, and
     * createMsgFromCursor reads ext 1 back as a Payload.
     */
    private static final String INSERT_RT_SQL_V1 = "INSERT INTO ubt_msg_rt (type,ts,msg_data,ext) VALUES(?,?,?,?)";
    private static final String INSERT_SQL_V1 = "INSERT INTO ubt_msg (type,priority,ts,msg_data,ext) VALUES(?,?,?,?,?)";


    /**
     * Constant: INSERT_CONFIG_SQL
     * 配置项
     */
    private static final String INSERT_CONFIG_SQL = "INSERT INTO ubt_config (configkey,configvalue) VALUES(?,?)";
    /**
     * cleanDBSpaceWithCount runs VACUUM only when at least this many rows were removed: 99 rows
     * skip it, 100 rows trigger it.
     */
    private static final int CLEAN_ROW_COUNT = 100;
    private static final String DB_ERROR_DISKFULL = "database or disk is full";
    private static final String DB_ERROR_SIZE_LIMIT = "database size is overflow";

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialisation makes that creation happen once, even with many threads.
     */
    private static final class DBManagerHelperHolder {
        private static final DBManagerHelper INSTANCE = new DBManagerHelper();
    }

    public static DBManagerHelper getInstance() {
        return DBManagerHelperHolder.INSTANCE;
    }

    /**
     * If no context is available yet, dbInit does nothing and sqlitedb stays null, so the first
     * later call through dbisOpen opens the database instead.
     */
    private DBManagerHelper() {
        try {
            dbInit();
        } catch (Throwable e) {
            catchError("Error occurred during DBManagerHelper Init", e, false);
        }
    }

    private synchronized void dbInit() {
        try {
            if (null != DispatcherContext.getInstance().getContext()) {
                if (dbInitSucceed) {
                    return;
                }
                dataBaseFile = DispatcherContext.getInstance().getContext().getDatabasePath("UBTMSG.db");
                if (dataBaseFile != null && dataBaseFile.exists()) {
                    long dbFileLength = dataBaseFile.length();
                    // 200 * 1,048,576 = 209,715,200 bytes; a 210,000,000-byte file is over the
                    // limit and is deleted, while one of exactly 209,715,200 bytes is kept.
                    final long DB_MAX_SIZE = 200 * M_UNIT;
                    // drop the whole database file once it grows beyond the size limit
                    if (dbFileLength > DB_MAX_SIZE) {
                        // Rows are counted before the file is deleted, so the number of lost
                        // messages can be reported as a DB-reset event.
                        long droppedCount = getTotallyRowCount();
                        if (droppedCount > 0) {
                            UBTBillManager.getInstance().addUBTEvent(UBTDataType.m_malfunction, UBTEventStep.UBTEventStepDBReset, droppedCount, -1);
                        }
                        dataBaseFile.delete();
                        catchError(DB_ERROR_SIZE_LIMIT, null, true, "db size is:" + dbFileLength);
                    }

                }
                // The helper is opened on the same path after any deletion above;
                // getWritableDatabase does the actual open or creation.
                sqliteHelper = new SqliteDBHelper(DispatcherContext.getInstance().getContext(), "UBTMSG.db", 2);
                sqlitedb = sqliteHelper.getWritableDatabase();
                // enable sqlite `wal` mode
                sqlitedb.enableWriteAheadLogging();
                initSQLitePragma();
                dbInitSucceed = true;
            }
        } catch (Throwable e) {
            // Cleared so dbisOpen treats the database as closed and tries dbInit again on the next
            // call.
            sqlitedb = null;
            catchError("Error occurred during DBManagerHelper Init", e, false);
        }

    }

    /**
     * Sums the rows of both message tables. Any failure, and a negative sum, yields 1, so dbInit
     * still reports a reset event when the count cannot be read.
     */
    private long getTotallyRowCount() {
        try {
            // dbInit counts before the helper has opened the file, so the count reads the file
            // through a read-only handle, which is closed again below.
            sqlitedb = SQLiteDatabase.openDatabase(dataBaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            long rtCount = getRowCount(UBTPriorityType.REALTIME);
            long normalCount = getRowCount(UBTPriorityType.NORMAL);
            long totallyCount = rtCount + normalCount;
            if (totallyCount < 0) {
                totallyCount = 1;
            }
            return totallyCount;
        } catch (Throwable e) {
            // Printed only, not passed to catchError, because dbInit reports the size overflow
            // itself right after.
            e.printStackTrace();
            return 1;
        } finally {
            // Closing and nulling here keeps the read-only handle from being used after dbInit
            // opens the writable one.
            close(sqlitedb);
            sqlitedb = null;
        }
    }

    /**
     * Reflects the static flag; it stays true after any full-disk failure in save until resetDB
     * runs.
     */
    public boolean getDBIsFull() {
        return dbIsFull;
    }

    /**
     * Get total count for the specified message table
     *
     * @param priority table priority
     * @return success is count, failed is 0
     */
    public long getRowCount(UBTPriorityType priority) {
        // No dbisOpen check is made; when sqlitedb is null the call fails inside the try and 0 is
        // returned.
        long totalNum = 0;
        Cursor c = null;
        // For a priority other than REALTIME or NORMAL the table name is empty, the SQL fails, and
        // 0 is returned.
        String totalCountQuerySql = "select count(1) from " + getTableName(priority);
        try {
            c = sqlitedb.rawQuery(totalCountQuerySql, null);
            // count(1) always yields exactly one row, so the first row holds the total.
            c.moveToFirst();
            if (c.getCount() > 0) {
                totalNum = c.getLong(0);
            }
        } catch (SQLiteException e) {
            catchError("SQLiteException in getRowCount", e, false);
        } catch (Throwable e) {
            catchError("Error occurred during getRowCount", e, false);
        } finally {
            close(c);
        }
        return totalNum;
    }

    /**
     * save the message
     *
     * @param msgs need to save mobile-msg
     */
    public boolean save(List<Message> msgs) {
        // A null or empty list counts as success and touches no database.
        if (null == msgs || msgs.isEmpty()) {
            return true;
        }
        if (!dbisOpen()) {
            return false;
        }
        boolean transactionStatus = true;
        synchronized (this) {
            try {
                // All messages of the list share one transaction, so a failure in any of them
                // discards the whole batch.
                sqlitedb.beginTransaction();
                for (Message msg : msgs) {
                    // saveMsg skips null messages and those without a type, but any exception it
                    // throws ends the loop and lands in the catches below.
                    saveMsg(msg);
                }
                // Only marks success; the commit itself happens when endTransaction runs in the
                // finally block.
                sqlitedb.setTransactionSuccessful();
            } catch (SQLiteFullException e) {
                dbIsFull = true;
                catchError(DB_ERROR_DISKFULL + " in save", e, true, "save list size is:" + msgs.size());
                // The failed batch is rolled back first, so the delete below is not rolled back
                // with it.
                if (sqlitedb != null && sqlitedb.inTransaction()) {
                    sqlitedb.endTransaction();
                }
                // Deletes any sqlite_sequence row whose counter has reached Long.MAX_VALUE - 1. An
                // AUTOINCREMENT table at the 64-bit limit also fails inserts with SQLITE_FULL, so
                // this clears that cause as well as reporting a full disk.
                long result = updateMaxSeq(Long.MAX_VALUE - 1);// judge whether the sequence is overflow?
                if (result > 0) {
                    LogCatUtil.e(LOG_TAG, "update to seq num to 0");
                }
                transactionStatus = false;
            } catch (SQLiteDatabaseLockedException e) {
                catchError("DB locked in save", e, false);
                transactionStatus = false;
            } catch (SQLiteException e) {
                catchError(DB_ERROR_SQLITEERR + "save", e, false);
                transactionStatus = false;
            } catch (IllegalStateException e) {
                catchError("DB begin transaction error in save", e, false);
                transactionStatus = false;
            } catch (Throwable e) {
                catchError("Error occurred during save", e, false);
                transactionStatus = false;
            } finally {
                // Commits when setTransactionSuccessful was reached and rolls back otherwise. The
                // full-disk path has already ended the transaction, so inTransaction is false and
                // this step is skipped.
                try {
                    if (sqlitedb != null && sqlitedb.inTransaction()) {
                        sqlitedb.endTransaction();
                    }
                } catch (Throwable e) {
                    catchError("DB end transaction error in save", e, false);
                }
            }
        }
        return transactionStatus;
    }

    /**
     * Each entry is a separate plain INSERT with no transaction. Empty keys are skipped, null
     * values are inserted, and an exception stops the loop while keeping the entries already
     * written.
     */
    public void saveConfig(Map<String, String> configs) {
        if (null == configs || configs.isEmpty()) {
            return;
        }
        if (!dbisOpen()) {
            return;
        }
        synchronized (this) {
            try {
                for (Map.Entry<String, String> entry : configs.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    sqlitedb.execSQL(INSERT_CONFIG_SQL, new Object[]{key, value});
                }
            } catch (SQLiteFullException e) {
                catchError(DB_ERROR_DISKFULL + " in saveConfig", e, true, "save config size is:" + configs.size());

            } catch (SQLiteDatabaseLockedException e) {
                catchError("DB locked in saveConfig", e, false);
            } catch (SQLiteException e) {
                catchError(DB_ERROR_SQLITEERR + "saveConfig", e, false);
            } catch (Throwable e) {
                catchError("Error occurred during saveConfig", e, false);
            }
        }
    }

    /**
     * method of querying message
     *
     * @param limit    max count of data
     * @param priority table priority
     * @return message list
     */
    public List<Message> query(int limit, UBTPriorityType priority) {
        List<Message> messages = new ArrayList<Message>();
        List<Long> needRemovedId = null;
        // Taken once, so every message of this batch carries the same load time.
        long loadFromDBTS = System.currentTimeMillis();
        Cursor c = null;
        try {
            // Null when the database cannot be opened, in which case an empty list is returned.
            c = dispatchRawQuery(limit, priority);
            if (c != null) {
                while (c.moveToNext()) {
                    Message message = createMsgFromCursor(c, loadFromDBTS);
                    // A null blob or a failed decode leaves both fields null; such rows are
                    // collected for deletion instead of being returned, so they are not read
                    // again.
                    if (message.getPayload() == null && message.getSubPack() == null) { //db content error
                        if (null == needRemovedId) {
                            needRemovedId = new ArrayList<Long>();
                        }
                        needRemovedId.add(message.getId());
                        continue;
                    }
                    messages.add(message);
                }
                if (messages.size() > 0) {
                    LogCatUtil.i(LOG_TAG, priority.toString() + " query effect mobile-msg from sqlite, rows: " + messages.size());
                }
            }
        } catch (SQLiteException e) {
            catchError("SQLiteException in query", e, false);
        } catch (Throwable e) {
            catchError("Error occurred during query", e, false);
        } finally {
            close(c);
        }
        // The bad rows are deleted only after the cursor is closed.
        if (null != needRemovedId && needRemovedId.size() > 0) {
            remove(needRemovedId, priority);
            LogCatUtil.d(LOG_TAG, priority.toString() + " parse failed mobile-msg will be removed, rows: " + needRemovedId.size());
        }
        return messages;
    }

    /**
     * Copies each column by name into a new Message. msg_data is decoded according to ext, and
     * dbts becomes the shared load timestamp.
     */
    private Message createMsgFromCursor(Cursor c, long dbts) {
        Message messageFromDB = new Message();
        messageFromDB.setId(c.getLong(c.getColumnIndex("id")));
        messageFromDB.setTypeId(c.getInt(c.getColumnIndex("type")));
        messageFromDB.setPriority(c.getShort(c.getColumnIndex("priority")));
        messageFromDB.setOfferTime(c.getLong(c.getColumnIndex("ts")));
        byte[] payloadData = c.getBlob(c.getColumnIndex("msg_data"));

        int ext = c.getInt(c.getColumnIndex("ext"));
        // ext 1 stores a Payload, otherwise a SubPack
        if (ext == 1) {
            messageFromDB.setPayload(createPayload(payloadData));
        } else {
            messageFromDB.setSubPack(createSubPack(payloadData));
        }

        messageFromDB.setRetry(c.getInt(c.getColumnIndex("retry")));
        messageFromDB.setCompress(c.getInt(c.getColumnIndex("compress")));
        messageFromDB.setExt(ext);
        messageFromDB.setRemark(c.getString(c.getColumnIndex("remark")));
        messageFromDB.setLoadFromDBTS(dbts);
        return messageFromDB;
    }

    /**
     * Decode errors are logged and turned into null, which query treats as a row to delete.
     */
    private com.ctrip.ubt.protobuf.Package.SubPack createSubPack(byte[] rawBytes) {
        try {
            if (rawBytes == null) {
                return null;
            }
            return com.ctrip.ubt.protobuf.Package.SubPack.ADAPTER.decode(rawBytes);
        } catch (Exception e) {
            catchError("PB Deserialize SubPack Error", e, false);
            return null;
        }
    }

    /**
     * Same contract as createSubPack: a null input or a decode failure gives null.
     */
    private Payload createPayload(byte[] rawBytes) {
        try {
            if (rawBytes == null) {
                return null;
            }
            return Payload.ADAPTER.decode(rawBytes);
        } catch (Exception e) {
            catchError("PB Deserialize Payload Error", e, false);
            return null;
        }
    }


    /**
     * Rows come newest first, then by fewer retries, capped by limit, which is bound as a string
     * parameter. When excluded types are configured, only the type ids left by includedTypeIdsSql
     * are selected.
     */
    private Cursor dispatchRawQuery(int limit, UBTPriorityType priority) {
        if (!dbisOpen()) {
            return null;
        }
        String table = getTableName(priority);
        String sql = "SELECT * FROM " + table + " ORDER BY id DESC,retry ASC LIMIT ?";
        String includedTypeIds = includedTypeIdsSql();
        if (!TextUtils.isEmpty(includedTypeIds)) {
            sql = "SELECT * FROM " + table + " where type IN (" +
                    includedTypeIds + ") ORDER BY id DESC,retry ASC LIMIT ?";
        }
        return sqlitedb.rawQuery(sql, new String[]{String.valueOf(limit)});
    }

    /**
     * method of updating `retry` value for message, `retry` value will be increased 1 automatically after call this method;
     *
     * @param ids      the ids will be updated
     * @param priority the datatype(message priority) which one to update
     * @return return true if update ok, otherwise return false
     */
    public boolean update(final List<Long> ids, final UBTPriorityType priority) {
        // Each id is incremented by its own statement, with no transaction, so a failure part way
        // through keeps the increments already made and returns false. A null list fails inside
        // the try and also returns false.
        if (!dbisOpen()) {
            return false;
        }
        try {
            for (Long id : ids) {
                addRetryCount(id, priority);
            }
            LogCatUtil.d(LOG_TAG, priority.toString() + " batch update queue-msg retry count, rows: " + ids.size());
        } catch (SQLiteDatabaseLockedException e) {
            catchError("DB locked in update", e, false);
            return false;
        } catch (SQLiteException e) {
            catchError(DB_ERROR_SQLITEERR + "update", e, false);
            return false;
        } catch (Throwable e) {
            catchError("Error occurred during update", e, false);
            return false;
        }
        return true;
    }

    /**
     * replace is INSERT OR REPLACE and returns the new row id, or -1 on error, so rows >= 0 means
     * the value was stored.
     */
    public boolean updateConfig(String key, String value) {
        if (TextUtils.isEmpty(key) || !dbisOpen()) {
            return false;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("configkey", key);
            cv.put("configvalue", value);
            long rows = sqlitedb.replace("ubt_config", null, cv);
            LogCatUtil.d(LOG_TAG, " batch updateConfig, rows: " + rows);
            return rows >= 0;
        } catch (SQLiteDatabaseLockedException e) {
            catchError("DB locked in updateConfig", e, false);
            return false;
        } catch (SQLiteException e) {
            catchError(DB_ERROR_SQLITEERR + "updateConfig", e, false);
            return false;
        } catch (Throwable e) {
            catchError("Error occurred during updateConfig", e, false);
            return false;
        }
    }

    /**
     * Returns the stored value of the first matching row, or defaultValue when the key is empty,
     * the database cannot be opened, no row matches, or the query fails.
     */
    public String queryConfigByKey(String key, String defaultValue) {
        if (TextUtils.isEmpty(key) || !dbisOpen()) {
            return defaultValue;
        }
        Cursor c = null;
        try {
            c = sqlitedb.rawQuery("select configvalue from ubt_config where configkey = ?", new String[]{key});
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    defaultValue = c.getString(0);
                }
            }
        } catch (SQLiteException e) {
            catchError("SQLiteException in queryConfigByKey", e, false);
        } catch (Throwable e) {
            catchError("Error occurred during queryConfigByKey", e, false);
        } finally {
            close(c);
        }
        return defaultValue;
    }

    /**
     * Reads every config row into a map; rows with empty keys are skipped, and a later row with
     * the same key overwrites an earlier one.
     */
    public Map<String, String> queryAllConfig() {
        Map<String, String> configs = new HashMap<String, String>();
        Cursor c = null;
        try {
            c = sqlitedb.rawQuery("select * from ubt_config", null);
            if (c != null) {
                while (c.moveToNext()) {
                    String key = c.getString(c.getColumnIndex("configkey"));
                    String value = c.getString(c.getColumnIndex("configvalue"));
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    configs.put(key, value);
                }
                LogCatUtil.d(LOG_TAG, " queryAllConfig from sqlite, rows: " + configs.size());
            }
        } catch (SQLiteException e) {
            catchError("SQLiteException in queryAllConfig", e, false);
        } catch (Throwable e) {
            catchError("Error occurred during queryAllConfig", e, false);
        } finally {
            close(c);
        }
        return configs;
    }

    /**
     * method of deleting messages
     *
     * @param ids      the ids will be deleted
     * @param priority the datatype(message priority) which one to delete
     * @return delete results
     */
    public boolean remove(List<Long> ids, final UBTPriorityType priority) {
        // Returns true whenever the delete runs, even if no row matched, and false only when the
        // database cannot be opened or the delete throws.
        if (!dbisOpen()) {
            return false;
        }
        try {
            // One placeholder per id, bound from formatMsgIds; for three ids this gives " id IN
            // (?,?,?)".
            String whereClause = " id IN (" + makePlaceholders(ids) + ")";
            String[] mgsIds = formatMsgIds(ids);
            int rows;
            // Only the delete holds the instance lock, so it cannot interleave with a save
            // transaction or with dbInit.
            synchronized (this) {
                rows = sqlitedb.delete(getTableName(priority), whereClause, mgsIds);
            }
            LogCatUtil.i(LOG_TAG, priority.toString() + " ack remove mobile-msg from sqlite, rows: " + rows);
            return true;
        } catch (SQLiteDatabaseLockedException e) {
            catchError("DB locked in remove", e, false);
            return false;
        } catch (SQLiteException e) {
            catchError(DB_ERROR_SQLITEERR + "remove", e, false);
            return false;
        } catch (Throwable e) {
            catchError("Error occurred during remove", e, false);
            return false;
        }
    }

    /**
     * Only the main file at dataBaseFile is measured; 2,097,152 bytes gives 2048.0. A missing file
     * gives 0.
     */
    public double getDBFileKBytes() {
        if (null != dataBaseFile && dataBaseFile.exists()) {
            return dataBaseFile.length() / 1024d;
        }
        return 0;
    }

    /**
     * journal_size_limit=4096 caps the journal or WAL file left on disk after a checkpoint at 4096
     * bytes.
     */
    private void initSQLitePragma() {
        Cursor cursor = null;
        try {
            cursor = sqlitedb.rawQuery("PRAGMA journal_size_limit=4096", null);
            // The query runs only when the cursor is read.
            cursor.moveToFirst();
        } catch (SQLiteException e) {
            catchError("SQLiteException in initSQLitePragma", e, false);
        } catch (Throwable e) {
            catchError("Error occurred during initSQLitePragma", e, false);
        } finally {
            close(cursor);
        }
    }

    /**
     * Deletes up to maxCostNum of the oldest rows (lowest id) with type > 0, then vacuums when at
     * least 100 were requested. A maxCostNum of 0 or less does nothing. The log shows the
     * requested count, not the count deleted.
     */
    public void removeIfOverMax(int maxCostNum, UBTPriorityType priority) {
        if (!dbisOpen()) {
            return;
        }
        if (maxCostNum > 0) {
            try {
                String table = getTableName(priority);
                // A subquery with LIMIT is used because SQLite's DELETE does not accept ORDER BY
                // or LIMIT in default builds.
                String sql = "DELETE FROM " + table + " WHERE id IN ( SELECT id FROM " + table + " where type > 0 ORDER BY id ASC LIMIT ?) ";
                Object[] args = {maxCostNum};
                sqlitedb.execSQL(sql, args);
                LogCatUtil.i(LOG_TAG, priority.toString() + " removeIfOverMax mobile-msg from sqlite, rows: " + maxCostNum);
                cleanDBSpaceWithCount(maxCostNum);
            } catch (SQLiteDatabaseLockedException e) {
                catchError("DB locked in removeIfOverMax", e, false);
            } catch (SQLiteException e) {
                catchError(DB_ERROR_SQLITEERR + "removeIfOverMax", e, false);
            } catch (Throwable e) {
                catchError("Error occurred during removeIfOverMax", e, false);
            }
        }
    }

    /**
     * Removes every row whose priority is at or below fromPriority; for example, fromPriority 1
     * removes priorities 0 and 1. The actual deleted count decides whether VACUUM runs.
     */
    public void removeIfLackSpace(short fromPriority, UBTPriorityType priority) {
        if (!dbisOpen()) {
            return;
        }
        try {
            int rows = sqlitedb.delete(getTableName(priority), " priority <= ?", new String[]{String.valueOf(fromPriority)});
            LogCatUtil.i(LOG_TAG, "removeIfLackSpace mobile-msg from sqlite, rows: " + rows);
            cleanDBSpaceWithCount(rows);
        } catch (SQLiteDatabaseLockedException e) {
            catchError("DB locked in removeIfLackSpace", e, false);
        } catch (SQLiteException e) {
            catchError(DB_ERROR_SQLITEERR + "removeIfLackSpace", e, false);
        } catch (Throwable e) {
            catchError("Error occurred during removeIfLackSpace", e, false);
        }
    }

    /**
     * If init never created the helper, the failure is caught and logged. sqlitedb is left as it
     * is; resetDB nulls it.
     */
    public void closeDB() {
        try {
            sqliteHelper.close();
        } catch (Throwable e) {
            catchError("DB close Error", e, false);
        }
    }

    public void resetDB() {
        try {
            closeDB();
            sqlitedb = null;
            dbInitSucceed = false;
            dbIsFull = false;
            dbInit();
        } catch (Throwable e) {
            catchError("resetDB Error", e, true);
        }

    }

    /**
     * VACUUM cannot run inside an open transaction, so it is attempted only outside one.
     */
    private void cleanDBSpace() {
        if (!dbisOpen()) {
            return;
        }
        try {
            if (!sqlitedb.inTransaction()) {
                sqlitedb.execSQL("VACUUM");
            }
        } catch (Throwable e) {
            catchError("DB VACUUM Error", e, false);
            return;
        }
    }

    /**
     * Vacuums to give back file space, but only after 100 or more rows were removed, and never
     * inside a transaction, where VACUUM would fail.
     */
    private void cleanDBSpaceWithCount(int removedCount) {
        if (removedCount < CLEAN_ROW_COUNT || !dbisOpen()) {
            return;
        }
        try {
            if (!sqlitedb.inTransaction()) {
                sqlitedb.execSQL("VACUUM");
            }
        } catch (SQLiteDatabaseLockedException e) {
            catchError("DB locked in cleanDBSpaceWithCount", e, false);
        } catch (Throwable e) {
            catchError("DB VACUUM Error", e, false);
        }
    }

    /**
     * Lazily retries initialisation whenever the handle is missing or init has not succeeded, then
     * reports whether the handle is actually open.
     */
    private boolean dbisOpen() {
        if (sqlitedb == null || !dbInitSucceed) {
            dbInit();
        }
        return sqlitedb != null && sqlitedb.isOpen();
    }

    /**
     * utility method, parse `ids` and convert to `String[]`
     *
     * @param ids need to formate mobile-msg Ids
     * @return parse ids results
     */
    private String[] formatMsgIds(List<Long> ids) {
        // Delete's whereArgs must be strings, so each id is converted in list order to match the
        // placeholders.
        String[] mgsIds = new String[ids.size()];
        for (int i = 0, count = ids.size(); i < count; i++) {
            mgsIds[i] = String.valueOf(ids.get(i));
        }
        return mgsIds;
    }

    /**
     * 参与补发类型ID
     */
    private String includedTypeIdsSql() {
        // Returns a comma-separated list of the numbers 0 to n-1, n being the count of UBTDataType
        // values, minus those listed in the configured exclude string. It returns "" when nothing
        // is excluded. With 5 values and "1,3" excluded: ",0,1,2,3,4," becomes ",0,2,3,4," and
        // then ",0,2,4,", which is trimmed to "0,2,4".
        String queryExcludeTypes = ConfigManager.getInstance().getQueryExcludeTypes();
        if (TextUtils.isEmpty(queryExcludeTypes)) {
            return "";
        }

        int size = UBTDataType.values().length;

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            stringBuilder.append(i).append(",");
        }

        // leading comma so that every id is matched as a whole ",id,"
        String allstr = "," + stringBuilder.toString();
        String[] noUbtDataTypes = queryExcludeTypes.split(",");
        int noUbtSize = noUbtDataTypes.length;
        for (int i = 0; i < noUbtSize; i++) {
            // Replacing ",x," with "," keeps the separator for the next number, so removing
            // adjacent numbers such as 1 and 2 still works.
            allstr = allstr.replace("," + noUbtDataTypes[i] + ",", ",");
        }
        if (allstr.startsWith(",")) {
            allstr = allstr.substring(1);
        }
        if (allstr.endsWith(",")) {
            allstr = allstr.substring(0, allstr.length() - 1);
        }
        return allstr;
    }

    private String makePlaceholders(List<Long> ids) {
        // Starts with one "?" and adds ",?" per extra id; three ids give "?,?,?".
        StringBuilder sb = new StringBuilder("?");
        for (int n = 1, count = ids.size(); n < count; n++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Returns how many sqlite_sequence rows were deleted; an error is logged and gives 0.
     */
    private int updateMaxSeq(long maxSeq) {
        int rows = 0;
        try {
            String whereClause = " seq >= " + maxSeq;
            rows = sqlitedb.delete("sqlite_sequence", whereClause, null);
        } catch (Throwable e) {
            catchError("updateMaxSeq Error", e, false);
        }
        return rows;
    }

    /**
     * update `retry` value for message,
     * `retry` value will be increased 1 automatically after call this method;
     *
     * @param id       will be updated message id
     * @param priority data type that priority
     */
    private void addRetryCount(Long id, UBTPriorityType priority) {
        // Ids of 0 or below are ignored. The id is a long, so it is appended to the SQL directly.
        // Exceptions propagate to update, which catches them.
        if (id <= 0) {
            return;
        }
        StringBuilder updateBuilder = new StringBuilder();
        updateBuilder.append("UPDATE ").append(getTableName(priority)).append(" SET ")
                .append("retry").append(" = ").append("retry + 1")
                .append(" WHERE ").append("id").append(" = ");

        sqlitedb.execSQL(updateBuilder.toString() + id);
    }


    /**
     * method of saving a single object
     *
     * @param message need to save object
     */
    private void saveMsg(Message message) {
        // Priority 99 goes to the real-time table, which has no priority column; every other
        // priority goes to ubt_msg. The payload is encoded to protobuf bytes. A message without a
        // payload throws here, which aborts the whole batch in save.
        if (!dbisOpen()) {
            return;
        }

        if (message == null || message.getType() == null) {
            return;
        }

        if (message.getPriority() == 99) { //实时队列
            Object[] args = {message.getTypeId(), message.getOfferTime(), message.getPayload().encode(), 1};
            sqlitedb.execSQL(INSERT_RT_SQL_V1, args);
        } else { //普通和重要队列都走这
            Object[] args = {message.getTypeId(), message.getPriority(), message.getOfferTime(), message.getPayload().encode(), 1};
            sqlitedb.execSQL(INSERT_SQL_V1, args);
        }
    }

    /**
     * DB cursor close method
     *
     * @param cs The cursor need to close
     */
    private void close(Closeable... cs) {
        // Accepts cursors and database handles alike. Null entries are skipped, and an IOException
        // from one close is logged without stopping the rest.
        if (null != cs) {
            for (Closeable c : cs) {
                if (null != c) {
                    try {
                        c.close();
                    } catch (IOException e) {
                        catchError("DB Cursor Close Error", e, false);
                    }
                }
            }
        }
    }

    /**
     * method of getting tables by priority
     *
     * @param priority table priority
     * @return table name
     */
    private String getTableName(UBTPriorityType priority) {
        // Any priority other than REALTIME or NORMAL gives an empty name, so SQL built from it
        // fails and is caught by the caller.
        String tableName = "";
        if (UBTPriorityType.REALTIME.equals(priority)) {
            tableName = "ubt_msg_rt";
        } else if (UBTPriorityType.NORMAL.equals(priority)) {
            tableName = "ubt_msg";
        }
        return tableName;
    }

    private void catchError(String msg, Throwable e, boolean sendNow) {
        catchError(msg, e, sendNow, "");
    }

    private void catchError(String msg, Throwable e, boolean sendNow, String ext) {
        // Fatal errors are sent at once, together with ext; the others are only logged through
        // ErrorHandler, without ext. Both kinds are also written to logcat.
        if (sendNow) {
            ErrorHandler.getInstance().sendFatalErrors(new com.ctrip.ubt.mobilev2.common.Error("$.error.sqlite", msg, e, ext));
        } else {
            ErrorHandler.getInstance().logError(new com.ctrip.ubt.mobilev2.common.Error("$.error.sqlite", msg, e));
        }
        LogCatUtil.e(LOG_TAG, "catch DBManagerHelper Error, isFatal:" + sendNow + ",message:" + msg);
        if (e != null) {
            e.printStackTrace();
        }
    }

}
