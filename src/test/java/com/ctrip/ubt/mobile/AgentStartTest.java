/*
 * Tests the agent's start-up state and the data it stamps on every payload: the stored vid, the
 * client code, session and launch ids, global variables, and the flush at appTerminated. Each test
 * calls TestApp.start, sends through the public API, and waits for the matching payload with
 * TestApp.await; the pv and action helpers combine both steps. Some tests write fields or config
 * directly (vid, lastActionTime, SESSION_EXPIRY, UBT_LAST_ACTIONTIME) to reach states that normal
 * use reaches only slowly.
 */
package com.ctrip.ubt.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.WriteSequence;
import com.ctrip.ubt.mobile.util.TypeConvertUtil;
import com.ctrip.ubt.mobilev2.store.DBManager;
import com.ctrip.ubt.mobilev2.store.DBManagerHelper;
import com.ctrip.ubt.protobuf.MapFieldEntry;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Start, updateClientCode, global data, sessions and appTerminated. */
@RunWith(RobolectricTestRunner.class)
public class AgentStartTest {
    private final UBTMobileAgent agent = UBTMobileAgent.getInstance();

    /**
     * Turns protobuf key-value entries into a map for lookups by key.
     */
    private static Map<String, String> map(List<MapFieldEntry> entries) {
        return TypeConvertUtil.mapFieldEntryToMap(entries);
    }

    private static Payload pv(String page) throws Exception {
        UBTMobileAgent.getInstance().startPageView(page);
        return TestApp.await(p -> p.pv != null && page.equals(p.pv.page));
    }

    private static Payload action(String code) throws Exception {
        UBTMobileAgent.getInstance().sendEvent(code, "", "", null);
        return TestApp.await(p -> p.action != null && code.equals(p.action.action_code));
    }

    @Test
    public void startKeepsVidAndRunsBothSenders() throws Exception {
        TestApp.start();
        String vid = agent.getVid();
        // The vid must be exactly 32 upper-case hex characters.
        assertTrue(vid.matches("[0-9A-F]{32}"));
        assertEquals(vid, DBManagerHelper.getInstance().queryConfigByKey("UBT_UUID", null));
        // Clearing the field and getting the same vid back shows that getVid recovers the stored
        // id rather than making a new one.
        agent.vid = "";
        assertEquals(vid, agent.getVid());
        Payload launch = TestApp.await(p -> p.pv != null && "sdk_app_launch".equals(p.pv.page));
        assertEquals(vid, launch.payload_meta.vid);
        assertEquals("5001", launch.payload_meta.appid);
        // A monitor arriving as well exercises the real-time path, alongside the normal path the
        // launch page view took.
        agent.trackMonitor("t1_realtime", 1, null);
        assertNotNull(TestApp.await(p -> p.monitor != null && "t1_realtime".equals(p.monitor.metric_name)));
        agent.updateClientCode("t1-cid");
        // The new cid appears on payloads sent after the update.
        assertEquals("t1-cid", action("t1_after_cid").payload_meta.cid);
    }

    @Test
    public void sessionsRenewAfterExpiryAndStampEveryPayload() throws Exception {
        TestApp.start();
        long sid = pv("t1_sess_a").pv.sid;
        // Two page views within the expiry share one session id.
        assertEquals(sid, (long) pv("t1_sess_b").pv.sid);
        DispatcherContext.getInstance().updateConfig("SESSION_EXPIRY", "600000");
        // With SESSION_EXPIRY at 600000 ms, a last action 700000 ms ago has expired, so the next
        // page view opens session sid + 1.
        agent.lastActionTime = System.currentTimeMillis() - 700000;
        assertEquals(sid + 1, (long) pv("t1_sess_c").pv.sid);
        Payload ev = action("t1_sess_ev");
        // The event that follows stays in the renewed session.
        assertEquals(sid + 1, (long) ev.action.sid);
        assertTrue(WriteSequence.getLaunchId() > 0);
        // launchId travels as a string inside payload_meta.agent.
        assertEquals(String.valueOf(WriteSequence.getLaunchId()), map(ev.payload_meta.agent).get("launchId"));
        // Every payload received so far, not only the ones above, must carry a positive session
        // id.
        for (Payload p : TestApp.server().payloads()) {
            Long s = p.pv != null ? p.pv.sid : p.action != null ? p.action.sid : p.metric != null ? p.metric.sid
                    : p.monitor != null ? p.monitor.sid : p.trace != null ? p.trace.sid
                    : p.malfunction != null ? p.malfunction.sid : p.privateTrace.sid;
            assertTrue(p.toString(), s != null && s > 0);
        }
    }

    @Test
    public void globalVarsOnEveryPayloadAndGlobalInfo() throws Exception {
        TestApp.start();
        Map<String, Object> vars = new HashMap<>();
        vars.put("UID", "t1-uid");
        agent.setGlobalVars(vars);
        agent.sendMetric("t1_global_m", 2, null);
        Payload m = TestApp.await(p -> p.metric != null && "t1_global_m".equals(p.metric.metric_name));
        // Global vars land in payload_meta.custvars of metrics and page views alike.
        assertEquals("t1-uid", map(m.payload_meta.custvars).get("UID"));
        assertEquals("t1-uid", map(pv("t1_global_pv").payload_meta.custvars).get("UID"));
        Map<String, Object> info = agent.getGlobalInfo();
        assertEquals("t1-uid", info.get("UID"));
        assertEquals(agent.getClientCode(), info.get("cid"));
        assertNotNull(info.get("launchId"));
        Map<String, Object> debug = agent.getCommonDataForDebug();
        // The debug map uses lower-case uid, while the global info uses UID.
        assertEquals("t1-uid", debug.get("uid"));
        assertEquals(agent.getVid(), debug.get("vid"));
        assertEquals("UAT", debug.get("env"));
        // Five plain values and one named value go in, and the map holds 5 entries. The fourth
        // plain value sits at _extra_dim4 and the named one at _extra_dimA.
        Map<String, String> agg = agent.getCustomerAggregateMap(new String[]{"a", "b", "c", "d", "e"}, new String[]{"A"});
        assertEquals(5, agg.size());
        assertEquals("d", agg.get("_extra_dim4"));
        assertEquals("A", agg.get("_extra_dimA"));
    }

    @Test
    public void appTerminatedFlushesCacheAndStoresSession() throws Exception {
        TestApp.start();
        Map<String, String> ext = new HashMap<>();
        ext.put("PVSpecify", "987654");
        // Sent with a PVSpecify ext and checked only after appTerminated, when its tags carry
        // __ubt_relation_Status.
        agent.sendMetric("t1_cached", 1, null, ext);
        // Zeroing the stored time first means the final equality can only hold if appTerminated
        // wrote lastActionTime.
        DispatcherContext.getInstance().updateConfig("UBT_LAST_ACTIONTIME", "0");
        agent.appTerminated();
        Payload m = TestApp.await(p -> p.metric != null && "t1_cached".equals(p.metric.metric_name));
        assertEquals("4.2", map(m.metric.tags).get("__ubt_relation_Status"));
        assertEquals(agent.lastActionTime, DBManager.getConfigLong("UBT_LAST_ACTIONTIME", 0));
    }
}
