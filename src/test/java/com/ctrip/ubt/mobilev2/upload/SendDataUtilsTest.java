package com.ctrip.ubt.mobilev2.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTPriorityType;
import com.ctrip.ubt.mobile.service.ConfigService;
import com.ctrip.ubt.mobilev2.collect.Collector;
import com.ctrip.ubt.mobilev2.common.Error;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Upload of saved rows (split, framed, TCP, ack delete, retry, HTTP POST fallback and switch, direct send). */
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
    public void oneFailedPassRaisesTheRetryCountOnce() throws Exception {
        DispatcherContext.getInstance().updateConfig("DISPATCH_EXCLUDE_TYPES", "1");
        agent.sendEvent("t5_once", "t", "c", null);
        assertTrue(poll(() -> rows("t5_once").size() == 1));
        DispatcherContext.getInstance().updateConfig("switchTcpToHttp", "1");
        server.setHttpCollectorUp(false);
        assertFalse(new SendDataUtils().send(stored("t5_once"), UBTPriorityType.NORMAL));
        assertEquals(Collections.singletonList(1), rows("t5_once"));
    }

    @Test
    public void rowWithoutPayloadDoesNotStopTheBatch() throws Exception {
        Message broken = new Message("m_action", 1, "1", (short) 4, System.currentTimeMillis(), null, "");
        broken.setExt(1);
        Payload payload = new Payload.Builder().action(new UserAction.Builder().action_code("t5_after").ts(System.currentTimeMillis()).build()).build();
        new SendDataUtils().send(List.of(broken, new Message("m_action", 1, "1", (short) 4, System.currentTimeMillis(), payload, "")), UBTPriorityType.NORMAL);
        assertNotNull(TestApp.await(p -> p.action != null && "t5_after".equals(p.action.action_code)));
    }

    @Test
    public void errorReportWithTheIpListClearedKeepsWorking() {
        IPManager.getInstance().resetServerIPToDefault();
        try {
            IPManager.getInstance().reportError(new Error("$.error.socket", "t5_cleared"));
        } finally {
            DispatcherContext.getInstance().updateConfig("IP_LIST", server.tcpAddress());
        }
        assertEquals(server.tcpAddress(), IPManager.getInstance().getIP());
    }

    @Test
    public void replyArrivingInPiecesIsReadWhole() {
        byte[] body = "0123456789".getBytes();
        ByteArrayInputStream trickle = new ByteArrayInputStream(body) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        assertArrayEquals(body, new TcpConnectorV2().readData(trickle, body.length, 1024));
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
        stored(prefix).forEach(m -> retries.add(m.getRetry()));
        return retries;
    }

    /** The stored action rows whose key starts with prefix, with their ids and retry counts. */
    private static List<Message> stored(String prefix) {
        List<Message> rows = new ArrayList<>();
        String path = DispatcherContext.getInstance().getContext().getDatabasePath("UBTMSG.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT msg_data, retry, id FROM ubt_msg WHERE type = 1", null)) {
            while (c.moveToNext()) {
                Payload payload = Payload.ADAPTER.decode(c.getBlob(0));
                if (payload.action.action_code.startsWith(prefix)) {
                    Message m = new Message("m_action", 1, "1", (short) 4, System.currentTimeMillis(), payload, "");
                    m.setId(c.getLong(2));
                    m.setRetry(c.getInt(1));
                    rows.add(m);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return rows;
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
