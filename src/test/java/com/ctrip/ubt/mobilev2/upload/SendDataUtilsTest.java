package com.ctrip.ubt.mobilev2.upload;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.service.ConfigService;
import com.ctrip.ubt.mobilev2.collect.Collector;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 13: upload of saved rows (split, framed, TCP, ack delete, retry, HTTP POST fallback and switch, direct send). */
@RunWith(RobolectricTestRunner.class)
public class SendDataUtilsTest {
    private StandInServer server;
    private final UBTMobileAgent agent = UBTMobileAgent.getInstance();

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() {
        server.setTcpCollectorUp(true);
        server.setHttpCollectorUp(true);
        for (String key : new String[]{"DISPATCH_EXCLUDE_TYPES", "DISPATCH_PACKET_MAX_LENGTH", "switchTcpToHttp"}) {
            DispatcherContext.getInstance().updateConfig(key, "");
        }
    }

    @Test
    public void savedRowsGoOutSplitOverTcpAndAckedRowsAreDeleted() throws Exception {
        DispatcherContext.getInstance().updateConfig("DISPATCH_EXCLUDE_TYPES", "1");
        for (int i = 0; i < 3; i++) {
            agent.sendEvent("t5_split" + i, "t", "c", null);
        }
        assertTrue(poll(() -> rows("t5_split").size() == 3));
        DispatcherContext.getInstance().updateConfig("DISPATCH_PACKET_MAX_LENGTH", "1");
        int frames = count("TCP", "");
        DispatcherContext.getInstance().updateConfig("DISPATCH_EXCLUDE_TYPES", "");
        assertTrue(poll(() -> received("t5_split") == 3 && rows("t5_split").isEmpty()));
        assertTrue(count("TCP", "") - frames >= 3);

        agent.startPageView("t5_page");
        Payload pv = TestApp.await(p -> p.pv != null && "t5_page".equals(p.pv.page));
        assertTrue(poll(() -> ConfigService.getSettings(null, "latest_success_pvid", "").contains(String.valueOf(pv.pv.pvid))));
    }

    @Test
    public void failedSendRaisesRetryAndFallsBackToHttpPost() throws Exception {
        server.setTcpCollectorUp(false);
        int posts = count("POST", "/bee/collect");
        agent.sendEvent("t5_http", "t", "c", null);
        assertTrue(poll(() -> received("t5_http") == 1 && rows("t5_http").isEmpty()));
        assertTrue(count("POST", "/bee/collect") > posts);

        server.setHttpCollectorUp(false);
        agent.sendEvent("t5_down", "t", "c", null);
        assertTrue(poll(() -> rows("t5_down").stream().anyMatch(r -> r >= 2)));
        server.setTcpCollectorUp(true);
        server.setHttpCollectorUp(true);
        assertTrue(poll(() -> received("t5_down") == 1 && rows("t5_down").isEmpty()));
    }

    @Test
    public void switchTcpToHttpSendsByHttpPost() throws Exception {
        DispatcherContext.getInstance().updateConfig("switchTcpToHttp", "1");
        int posts = count("POST", "/bee/collect");
        agent.sendEvent("t5_switch", "t", "c", null);
        assertNotNull(TestApp.await(p -> p.action != null && "t5_switch".equals(p.action.action_code)));
        assertTrue(count("POST", "/bee/collect") > posts);
    }

    @Test
    public void rowsThatCouldNotBeSavedAreSentDirectly() throws Exception {
        long now = System.currentTimeMillis();
        Payload payload = new Payload.Builder().action(new UserAction.Builder().action_code("t5_direct").ts(now).build()).build();
        Collector.getInstance().addSaveFailMessage(Collections.singletonList(new Message("m_action", 1, "1", (short) 4, now, payload, "")));
        assertNotNull(TestApp.await(p -> p.action != null && "t5_direct".equals(p.action.action_code)));
        assertTrue(poll(() -> UBTInitiator.getInstance().getSaveFailDirectSendSuccessCount() == 1));
    }

    /** Retry counts of the stored action rows whose key starts with prefix, read past the sender's type filter. */
    private static List<Integer> rows(String prefix) {
        List<Integer> retries = new ArrayList<>();
        String path = DispatcherContext.getInstance().getContext().getDatabasePath("UBTMSG.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT msg_data, retry FROM ubt_msg WHERE type = 1", null)) {
            while (c.moveToNext()) {
                if (Payload.ADAPTER.decode(c.getBlob(0)).action.action_code.startsWith(prefix)) {
                    retries.add(c.getInt(1));
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return retries;
    }

    private long received(String prefix) {
        return server.payloads().stream().filter(p -> p.action != null && p.action.action_code.startsWith(prefix)).count();
    }

    private int count(String method, String path) {
        return (int) server.requests().stream().filter(r -> r.method.equals(method) && r.path.equals(path)).count();
    }

    private static boolean poll(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
