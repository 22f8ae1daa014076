/*
 * Creates and migrates the SQLite schema for stored messages and config. onCreate builds the two
 * message tables from one shared column string, plus the key-value config table. onUpgrade reuses
 * onCreate and then adds the ext column wherever it is absent. onDowngrade drops every table named
 * in TABLES before rebuilding.
 */
package com.ctrip.ubt.mobilev2.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of UBTMSG.db. ubt_msg (normal queue) and ubt_msg_rt (real-time queue) share one column
 * set, because DBManagerHelper reads both with the same cursor code; ubt_config holds one value
 * per key, so replace overwrites it. AUTOINCREMENT keeps the sqlite_sequence rows that
 * DBManagerHelper resets when a sequence overflows.
 */
public class SqliteDBHelper extends SQLiteOpenHelper {

    /**
     * Starts with a space so it can follow a table name directly, as in "CREATE TABLE IF NOT
     * EXISTS ubt_msg (id INTEGER ...". CREATE TABLE IF NOT EXISTS leaves an existing table
     * untouched, so a column added here reaches old databases only through onUpgrade.
     */
    private static final String MSG_COLUMNS = " (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, "
            + "priority INTEGER DEFAULT 99, ts INTEGER, msg_data BLOB, ext INTEGER NOT NULL DEFAULT 0, "
            + "retry INTEGER NOT NULL DEFAULT 0, compress INTEGER NOT NULL DEFAULT 0, remark TEXT)";
    /**
     * Only onDowngrade reads this list, so a table missing from it survives a downgrade.
     */
    private static final String[] TABLES = {"ubt_msg", "ubt_msg_rt", "ubt_config"};

    public SqliteDBHelper(Context context, String name, int version) {
        // The null cursor factory makes queries return the platform's default cursors.
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ubt_msg" + MSG_COLUMNS);
        db.execSQL("CREATE TABLE IF NOT EXISTS ubt_msg_rt" + MSG_COLUMNS);
        db.execSQL("CREATE TABLE IF NOT EXISTS ubt_config (configkey TEXT PRIMARY KEY, configvalue TEXT)");
    }

    /**
     * Version 1 stored SubPack blobs without the ext column. The column is added with 0, which
     * makes DBManagerHelper decode those rows as SubPack; the rows are kept.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs first so that any table missing from the old database is created; IF NOT EXISTS
        // leaves existing tables and their rows alone. A table created here already has ext, which
        // addExtColumn then finds and skips.
        onCreate(db);
        addExtColumn(db, "ubt_msg");
        addExtColumn(db, "ubt_msg_rt");
    }

    /**
     * The layout of a newer version is unknown, so the tables are dropped and made again.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    private void addExtColumn(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                if ("ext".equals(c.getString(c.getColumnIndex("name")))) {
                    return;
                }
            }
        } finally {
            // Runs on the early return as well, so the cursor is closed on every path.
            c.close();
        }
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN ext INTEGER NOT NULL DEFAULT 0");
    }
}
