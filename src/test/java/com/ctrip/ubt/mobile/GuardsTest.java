package com.ctrip.ubt.mobile;

import static com.ctrip.ubt.mobile.util.TypeConvertUtil.mapFieldEntryToMap;
import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Guards (UAT): key validation and blacklists, invalid arguments, repeat and per-second limits. */
@RunWith(RobolectricTestRunner.class)
public class GuardsTest {
    private final UBTMobileAgent agent = UBTMobileAgent.getInstance();
    private final DispatcherContext config = DispatcherContext.getInstance();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = TestApp.start();
    }

    @Test
    public void invalidKeysAndArgumentsAreReportedAndDropped() throws Exception {
        config.updateConfig("prefixBlackList", "t3pre_");
        config.updateConfig("suffixBlackList", "_t3suf");
        config.updateConfig("exactMappingBlackList", "t3_exact");
        // tooLong is 3 + 98 = 101 characters and longest is 3 + 97 = 100, so the test expects
        // codes of 100 characters to pass and codes of 101 to be dropped.
        String tooLong = "t3_" + "x".repeat(98);
        String longest = "t3_" + "y".repeat(97);
        agent.trace("t3pre_trace", null);
        agent.trackMonitor("monitor_t3suf", 1, null);
        agent.trackExposure("t3_exact", 1, "", null);
        agent.trace(tooLong, null);
        // The leading 0 is the argument the test expects to trigger drop_by_args for this
        // malfunction.
        agent.sendMalfunction(0, "t3_type0", "m", "", "", 1, null);
        agent.trace(longest, null);

        // Awaiting the 100-character trace confirms that the boundary length is accepted before
        // the loss reports are checked.
        assertNotNull(TestApp.await(x -> x.trace != null && longest.equals(x.trace.trace_code)));
        loss("m_trace", "t3pre_trace", "drop_by_args");
        loss("m_monitor", "monitor_t3suf", "drop_by_args");
        loss("m_exposure", "t3_exact", "drop_by_args");
        loss("m_trace", tooLong, "drop_by_args");
        loss("m_malfunction", "t3_type0", "drop_by_args");
        List<String> dropped = List.of("t3pre_trace", "monitor_t3suf", "t3_exact", tooLong, "t3_type0");
        // Every received payload is scanned across all four payload kinds, so a dropped key that
        // leaks through under any kind fails the test.
        for (Payload p : server.payloads()) {
            assertFalse(p.trace != null && dropped.contains(p.trace.trace_code));
            assertFalse(p.monitor != null && dropped.contains(p.monitor.metric_name));
            assertFalse(p.exposure != null && dropped.contains(p.exposure.key));
            assertFalse(p.malfunction != null && dropped.contains(p.malfunction.category));
        }
    }

    @Test
    public void repeatAndPerSecondLimitsDropAndReport() throws Exception {
        // With a repeat limit of 3, the reported drop value is later expected to exceed 3.
        config.updateConfig("EVENT_THRESHOLD_MAXREPEAT", "3");
        int traces = callUntilCounted(MsgLoseMetric.Repeat_Num, () -> agent.trace("t3_repeat", null));
        // Clearing the threshold with null keeps it from limiting the calls that follow, including
        // the marker trace.
        config.updateConfig("EVENT_THRESHOLD_MAXREPEAT", null);
        config.updateConfig("EVENT_THRESHOLD_MAXPERSECOND", "5");
        int monitors = callUntilCounted(MsgLoseMetric.MaxPerSec_Num, () -> agent.trackMonitor("t3_persec", 1, null));
        config.updateConfig("EVENT_THRESHOLD_MAXPERSECOND", null);
        // The markers go out after both limits are cleared. Awaiting them shows that normal
        // sending has resumed before the payload counts are compared.
        agent.trace("t3_limits_marker", null);
        agent.trackMonitor("t3_limits_marker", 1, null);

        assertTrue(Integer.parseInt(loss("m_trace", "t3_repeat", "drop_by_repeat").get("value")) > 3);
        assertTrue(Integer.parseInt(loss("m_monitor", "t3_persec", "drop_by_maxpersec").get("value")) > 5);
        assertNotNull(TestApp.await(x -> x.trace != null && "t3_limits_marker".equals(x.trace.trace_code)));
        assertNotNull(TestApp.await(x -> x.monitor != null && "t3_limits_marker".equals(x.monitor.metric_name)));
        List<Payload> got = server.payloads();
        // A count below the number of calls shows that at least some repeated traces were withheld
        // from the collector.
        assertTrue(got.stream().filter(p -> p.trace != null && "t3_repeat".equals(p.trace.trace_code)).count() < traces);
        assertTrue(got.stream().filter(p -> p.monitor != null && "t3_persec".equals(p.monitor.metric_name)).count() < monitors);
    }

    /**
     * Calls the action repeatedly until the given loss counter changes, giving up after 10
     * seconds. It asserts that the counter did move and returns how many calls that took, so the
     * caller can compare the call count with delivered payloads.
     */
    private static int callUntilCounted(AtomicLong drops, Runnable call) {
        long before = drops.get();
        long end = System.currentTimeMillis() + 10000;
        int calls = 0;
        while (drops.get() == before && System.currentTimeMillis() < end) {
            call.run();
            calls++;
        }
        assertNotEquals(before, drops.get());
        return calls;
    }

    /**
     * Waits for an sdk_fx_ubt_mobile_dataloss metric whose key tag matches, then checks its type
     * and reason tags. The tag map is returned so callers can read the value tag. The key doubles
     * as the failure message when no such metric arrives.
     */
    private static Map<String, String> loss(String type, String key, String reason) throws InterruptedException {
        Payload p = TestApp.await(x -> x.metric != null && "sdk_fx_ubt_mobile_dataloss".equals(x.metric.metric_name)
                && key.equals(mapFieldEntryToMap(x.metric.tags).get("key")));
        assertNotNull(key, p);
        Map<String, String> tags = mapFieldEntryToMap(p.metric.tags);
        assertEquals(type, tags.get("type"));
        assertEquals(reason, tags.get("reason"));
        return tags;
    }
}
