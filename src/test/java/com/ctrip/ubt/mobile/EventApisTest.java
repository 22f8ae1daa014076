/*
 * Tests monitors, traces, exposures and malfunctions from the public call to the decoded payload.
 * @Before starts the agent and collector; each test then calls the API, waits with TestApp.await
 * for the matching payload, and asserts on its fields. The monitor test also inspects the stored
 * queues, taking both collector channels down so the event stays in the database.
 */
package com.ctrip.ubt.mobile;

import static com.ctrip.ubt.mobile.util.TypeConvertUtil.mapFieldEntryToMap;
import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTObject;
import com.ctrip.ubt.mobile.common.UBTPriorityType;
import com.ctrip.ubt.mobilev2.store.DBManagerHelper;
import com.ctrip.ubt.mobilev2.upload.SendDataUtils;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.protobuf.UserTrace;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Monitors, traces, exposures and malfunctions: from the public call to the collector. */
@RunWith(RobolectricTestRunner.class)
public class EventApisTest {
    private final UBTMobileAgent agent = UBTMobileAgent.getInstance();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // Each test gets a fresh start, and the server field lets tests switch collector channels.
        server = TestApp.start();
    }

    @Test
    public void monitorIsSavedInTheRealtimeTableAndSent() throws Exception {
        // With both channels down nothing can be delivered, so the monitor stays in the database
        // where held can see it.
        server.setTcpCollectorUp(false);
        server.setHttpCollectorUp(false);
        try {
            agent.trackMonitor("t3_monitor_held", 1, null);
            long end = System.currentTimeMillis() + 20000;
            // Polls every 50 ms for up to 20 seconds.
            while (!held(UBTPriorityType.REALTIME) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertTrue(held(UBTPriorityType.REALTIME));
            // A monitor goes to the real-time table only, never the normal one.
            assertFalse(held(UBTPriorityType.NORMAL));
        } finally {
            // Restored in finally, so a failed assert still leaves the channels up.
            server.setTcpCollectorUp(true);
            server.setHttpCollectorUp(true);
        }
        agent.trackMonitor("t3_monitor", 7, Map.of("k", "v"));
        Payload p = TestApp.await(x -> x.monitor != null && "t3_monitor".equals(x.monitor.metric_name));
        // The int 7 arrives as the double 7.0; a tolerance of 0 requires an exact match.
        assertEquals(7.0, p.monitor.metric_value, 0);
        assertEquals(1, (int) p.monitor.realtime);
        assertEquals("v", mapFieldEntryToMap(p.monitor.tags).get("k"));
    }

    private static boolean held(UBTPriorityType table) {
        // Reads rows of the given table through DBManagerHelper.query and looks for the held
        // monitor by metric name.
        return DBManagerHelper.getInstance().query(400, table).stream().anyMatch(m -> m.getPayload().monitor != null
                && "t3_monitor_held".equals(m.getPayload().monitor.metric_name));
    }

    @Test
    public void tracesOfEveryForm() throws Exception {
        // A plain string is stored JSON-encoded, so it arrives as "\"plain\"" with its quotes.
        agent.trace("t3_trace_obj", "plain");
        // A priority of 99 passed as a short shows up later as realtime 1.
        agent.trace("t3_trace_rt", Map.of("k", "v"), (short) 99);
        // A Strategy ext of "99" also gives realtime 1.
        agent.trace("t3_trace_ext", Map.of("k", "v"), Map.of("Strategy", "99"));
        agent.privateTrace("t3_trace_private", Map.of("k", "v"), null);
        agent.debugTrace("t3_trace_debug", Map.of("k", "v"), null);
        // With the gdpr option, this debug trace arrives in privateTrace, as the later check with
        // isPrivate true asserts. The options are copied into a HashMap, which stays modifiable,
        // unlike Map.of.
        agent.debugTrace("t3_trace_gdpr", null, new HashMap<>(Map.of("$.event.option.gdpr", "1")));
        assertTrue(agent.directSendDebugTrace("t3_trace_direct", Map.of("k", "v")));
        UBTObject legacy = agent.traceWithCode("t3_trace_legacy");
        assertEquals("t3_trace_legacy", legacy.getType());
        // The legacy form returns a UBTObject synchronously, so it is checked without waiting for
        // the collector.
        assertEquals(6, legacy.getPriority());

        assertEquals("\"plain\"", json(trace("t3_trace_obj", false)));
        assertEquals(1, (int) trace("t3_trace_rt", false).realtime);
        assertEquals(1, (int) trace("t3_trace_ext", false).realtime);
        assertTrue(json(trace("t3_trace_private", true)).contains("\"k\":\"v\""));
        assertTrue(json(trace("t3_trace_debug", false)).contains("DebugCustom"));
        assertTrue(json(trace("t3_trace_gdpr", true)).contains("DebugCustom"));
        assertTrue(json(trace("t3_trace_direct", false)).contains("DebugCustom"));
    }

    /**
     * Waits for a trace by code in the field that isPrivate selects; if await gives null, the
     * failure message names the code.
     */
    private static UserTrace trace(String code, boolean isPrivate) throws InterruptedException {
        Payload p = TestApp.await(x -> {
            UserTrace t = isPrivate ? x.privateTrace : x.trace;
            return t != null && code.equals(t.trace_code);
        });
        assertNotNull(code, p);
        return isPrivate ? p.privateTrace : p.trace;
    }

    private static String json(UserTrace t) {
        // A trace's body travels as JSON under the extra_data key ubt-json.
        return mapFieldEntryToMap(t.extra_data).get("ubt-json");
    }

    @Test
    public void exposuresOfBothFormsBindToTheSectionPageView() throws Exception {
        // No page view is open when the first exposure is tracked, yet the assertions show it
        // binds to the page view started after it.
        agent.endPageView();
        agent.trackExposure("t3_expo_str", 1500, "banner-1", null);
        agent.startPageView("t3_expo_page");
        agent.trackExposure("t3_expo_map", 800, Map.of("id", "b2"), null);

        Payload pv = TestApp.await(x -> x.pv != null && "t3_expo_page".equals(x.pv.page));
        Payload str = TestApp.await(x -> x.exposure != null && "t3_expo_str".equals(x.exposure.key));
        Payload map = TestApp.await(x -> x.exposure != null && "t3_expo_map".equals(x.exposure.key));
        assertEquals(pv.pv.pvid, str.exposure.pvid);
        assertEquals("t3_expo_page", str.exposure.page);
        assertEquals(1500, (int) str.exposure.duration);
        assertEquals("banner-1", str.exposure.data);
        assertEquals(pv.pv.pvid, map.exposure.pvid);
        // A map exposure is serialized as JSON text.
        assertEquals("{\"id\":\"b2\"}", map.exposure.data);
    }

    @Test
    public void exposuresTargetingAnEarlierPageBindToIt() throws Exception {
        agent.startPageView("t3_page_a");
        agent.endPageView();
        agent.startPageView("t3_page_b");
        // ContextTypeEndPV and ContextTypeTargetPV, with __customer_target_page naming t3_page_a,
        // bind both exposures to page a even though page b is current.
        agent.trackExposure("t3_expo_end", 1, "", Map.of("ContextType", "ContextTypeEndPV", "__customer_target_page", "t3_page_a"));
        agent.trackExposure("t3_expo_target", 1, "", Map.of("ContextType", "ContextTypeTargetPV", "__customer_target_page", "t3_page_a"));

        Long pvidA = TestApp.await(x -> x.pv != null && "t3_page_a".equals(x.pv.page)).pv.pvid;
        for (String key : List.of("t3_expo_end", "t3_expo_target")) {
            Payload p = TestApp.await(x -> x.exposure != null && key.equals(x.exposure.key));
            assertEquals(key, pvidA, p.exposure.pvid);
            assertEquals(key, "t3_page_a", p.exposure.page);
        }
    }

    @Test
    public void malfunctionsSentQueuedAndDirectly() throws Exception {
        // The HashMap copy keeps the extra data modifiable.
        agent.sendMalfunction(1, "t3_malf", "boom", "at x", "target", 2, new HashMap<>(Map.of("k", "v")));
        agent.sendMalfunction(1, "t3_malf_org", "boom", "", "", 1, null, "org-9");
        // Returns a Message that the test sends itself through SendDataUtils.directlySend, which
        // returns true here.
        Message direct = agent.directlySendMalfunction(1, "t3_malf_direct", "boom", "", "", 1, null);
        assertTrue(new SendDataUtils().directlySend(List.of(direct)));

        Payload p = TestApp.await(x -> x.malfunction != null && "t3_malf".equals(x.malfunction.category));
        assertEquals(1, (int) p.malfunction.type);
        assertEquals("boom", p.malfunction.message);
        assertEquals("at x", p.malfunction.backtrace);
        assertEquals("target", p.malfunction.target);
        assertEquals(2, (int) p.malfunction.repeated);
        assertEquals("v", mapFieldEntryToMap(p.malfunction.extra_data).get("k"));
        // The form with a trailing argument sets orgid.
        assertNotNull(TestApp.await(x -> x.malfunction != null && "org-9".equals(x.malfunction.orgid)));
        assertNotNull(TestApp.await(x -> x.malfunction != null && "t3_malf_direct".equals(x.malfunction.category)));
    }
}
