package com.ctrip.ubt.mobilev2.store;

import static com.ctrip.ubt.mobile.common.UBTPriorityType.NORMAL;
import static com.ctrip.ubt.mobile.common.UBTPriorityType.REALTIME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobilev2.collect.Collector;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Boot upkeep, delete-failure filter, retry back-off and message expiry; the store's save/query/remove/update and config rules. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    private final DBManagerHelper helper = DBManagerHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        TestApp.server();
        helper.removeIfLackSpace(Short.MAX_VALUE, NORMAL);
        helper.removeIfLackSpace(Short.MAX_VALUE, REALTIME);
    }

    @After
    public void tearDown() {
        for (String key : new String[]{"QUEUE_MAX_MESSAGE_SIZE", "QUEUE_MAX_FILE_SIZE", "openRetryIntervalResize", "openDBOptimize", "TTL_m_action"}) {
            DispatcherContext.getInstance().updateConfig(key, "");
        }
    }

    @Test
    public void bootUpkeepRedeletesFailedIdsCapsRowsKeepingPageViewsAndDropsLowPriorityWhenFileIsBig() {
        long now = System.currentTimeMillis();
        DBManager.saveMessages(Arrays.asList(pv("p1"), action("a1", now), action("a2", now), action("a3", now),
                pv("p2"), action("a4", now), msg(2, (short) 3, new Payload.Builder().metric(new UserMetric.Builder().metric_name("m1").build()).build(), now)));
        DBDeleteFailHandle.getInstance().addDeleteFailMsgIds(Collections.singletonList(id("a2")), NORMAL);
        DBDeleteFailHandle.getInstance().saveDeleteMsgToFileWhenEnterBackground();
        DispatcherContext.getInstance().updateConfig("QUEUE_MAX_MESSAGE_SIZE", "4");
        DispatcherContext.getInstance().updateConfig("QUEUE_MAX_FILE_SIZE", "1");

        DBManager.checkLocalDBForAppBoot();

        assertEquals(Arrays.asList("a4", "p2", "p1"), keys(helper.query(100, NORMAL)));
        assertTrue(DBDeleteFailHandle.getInstance().readDeleteFailMsgIdFromFile(NORMAL).isEmpty());
        String info = DispatcherContext.getInstance().getConfigString("latest_clean_db_info", "");
        assertTrue(info, info.contains("overMax:2;") && info.contains("lackSpace"));
    }

    @Test
    public void sendQueueSkipsDeleteFailedIdsBacksOffRetriedRowsAndDeletesExpiredRows() {
        long now = System.currentTimeMillis();
        DispatcherContext.getInstance().updateConfig("TTL_m_action", "600000");
        DBManager.saveMessages(Arrays.asList(action("old", now - 700000), action("f1", now), action("f2", now), action("f3", now), action("f4", now - 21000)));
        DBDeleteFailHandle.getInstance().addDeleteFailMsgIds(Collections.singletonList(id("f2")), NORMAL);
        for (int i = 0; i < 3; i++) {
            DBManager.increaseMessageRetryCount(Arrays.asList(id("f3"), id("f4")), NORMAL);
        }
        assertEquals(Arrays.asList("f4", "f1"), keys(DBManager.getMessages(NORMAL)));
        assertEquals(Arrays.asList("f4", "f3", "f2", "f1"), keys(helper.query(100, NORMAL)));

        DispatcherContext.getInstance().updateConfig("openRetryIntervalResize", "0");
        DispatcherContext.getInstance().updateConfig("openDBOptimize", "0");
        assertEquals(Arrays.asList("f4", "f3", "f2", "f1"), keys(DBManager.getMessages(NORMAL)));
    }

    @Test
    public void storeSavesQueriesCountsRetriesRemovesAndKeepsConfig() {
        long now = System.currentTimeMillis();
        Message monitor = msg(4, (short) 99, new Payload.Builder().monitor(new Monitor.Builder().metric_name("s_rt").build()).build(), now);
        DBManager.saveMessages(Arrays.asList(action("s1", now), msg(1, (short) 4, null, now), monitor));
        List<Message> rows = helper.query(100, NORMAL);
        assertEquals(Collections.singletonList("s1"), keys(rows));
        assertEquals(1, rows.get(0).getExt());
        assertEquals(monitor.getPayload(), helper.query(100, REALTIME).get(0).getPayload());

        DBManager.increaseMessageRetryCount(Collections.singletonList(id("s1")), NORMAL);
        assertEquals(1, helper.query(100, NORMAL).get(0).getRetry());
        assertTrue(DBManager.deleteMessages(Collections.singletonList(id("s1")), NORMAL));
        assertTrue(helper.query(100, NORMAL).isEmpty());

        assertTrue(DBManager.updateConfig("t5_num", " 42 "));
        assertEquals(42, DBManager.getConfigLong("t5_num", 7));
        DBManager.updateConfig("t5_num", "x");
        assertEquals(7, DBManager.getConfigLong("t5_num", 7));
        assertEquals(7, DBManager.getConfigLong("t5_missing", 7));
        DispatcherContext.getInstance().updateConfig("UBT_SID", "9");
        assertEquals(9, DBManager.getConfigLong("UBT_SID", 0));
    }

    @Test
    public void queuedMessagesAreSavedByOneTask() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 20; i++) {
            Collector.getInstance().enqueue(action("q" + i, now));
        }
        long end = now + 30000;
        while (helper.query(100, NORMAL).size() < 20 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(20, helper.query(100, NORMAL).size());
        assertEquals(1, TestApp.threadsRunning("com.ctrip.ubt.mobilev2.collect.Collector$SaveTask"));
    }

    private static Message msg(int typeId, short priority, Payload payload, long ts) {
        return new Message("m_" + typeId, typeId, "1", priority, ts, payload, "");
    }

    private static Message pv(String page) {
        return msg(0, (short) 10, new Payload.Builder().pv(new PageView.Builder().page(page).build()).build(), System.currentTimeMillis());
    }

    private static Message action(String key, long ts) {
        return msg(1, (short) 4, new Payload.Builder().action(code(key)).build(), ts);
    }

    private static UserAction code(String key) {
        return new UserAction.Builder().action_code(key).build();
    }

    private static String key(Message m) {
        Payload p = m.getPayload();
        return p.pv != null ? p.pv.page : p.action != null ? p.action.action_code : p.metric.metric_name;
    }

    private static List<String> keys(List<Message> rows) {
        List<String> keys = new ArrayList<>();
        rows.forEach(m -> keys.add(key(m)));
        return keys;
    }

    private long id(String key) {
        return helper.query(100, NORMAL).stream().filter(m -> key.equals(key(m))).findFirst().get().getId();
    }
}
