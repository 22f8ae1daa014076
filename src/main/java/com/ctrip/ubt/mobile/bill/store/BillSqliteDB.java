/*
 * Android calls onCreate when the file is new, and onUpgrade or onDowngrade when the stored
 * version differs from the version passed in.
 */
package com.ctrip.ubt.mobile.bill.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of UBTBILLV2.db: one table ubt_bill with a count per event type, step, report type and
 * minute window. Bills are only counts waiting for upload, so a version change starts afresh.
 */
public class BillSqliteDB extends SQLiteOpenHelper {

    public BillSqliteDB(Context context, String name, int version) {
        // A null cursor factory makes SQLite use its default cursor.
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this again without error. count defaults to 0, so an
        // insert that leaves it out starts the counter at zero.
        db.execSQL("CREATE TABLE IF NOT EXISTS ubt_bill (id INTEGER PRIMARY KEY AUTOINCREMENT, eventType TEXT, step TEXT, "
                + "windowTs INTEGER, windowContextTs INTEGER, count INTEGER NOT NULL DEFAULT 0, appId TEXT, appVer TEXT, reportType TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS ubt_bill");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the drop-and-recreate path, so opening with a lower version empties the
        // table instead of throwing, which is what SQLiteOpenHelper's default downgrade does.
        onUpgrade(db, oldVersion, newVersion);
    }
}
