package com.ctrip.ubt.mobilev2.store;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTPriorityType;
import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.UserAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** Store rule: a version 1 UBTMSG.db, whose queue tables lack ext, is upgraded and keeps its rows. */
@RunWith(RobolectricTestRunner.class)
public class SqliteDBHelperTest {

    @Test
    public void versionOneQueueGainsExtAndKeepsItsRows() {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("UBTMSG.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String table : new String[]{"ubt_msg", "ubt_msg_rt"}) {
            v1.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, "
                    + "priority INTEGER DEFAULT 99, ts INTEGER, msg_data BLOB, retry INTEGER NOT NULL DEFAULT 0, "
                    + "compress INTEGER NOT NULL DEFAULT 0, remark TEXT)");
        }
        Package.SubPack subPack = new Package.SubPack.Builder()
                .action(Collections.singletonList(new UserAction.Builder().action_code("v1_row").build())).build();
        v1.execSQL("INSERT INTO ubt_msg (type, priority, ts, msg_data) VALUES (1, 4, 1, ?)", new Object[]{subPack.encode()});
        v1.setVersion(1);
        v1.close();

        DispatcherContext.getInstance().initUBTContext(app);
        List<Message> rows = DBManagerHelper.getInstance().query(10, UBTPriorityType.NORMAL);

        assertEquals(1, rows.size());
        assertEquals(0, rows.get(0).getExt());
        assertEquals(subPack, rows.get(0).getSubPack());
    }
}
