/*
 * Checks that a proxy installed with setUbtAgentProxy is told about page-view identifies, page
 * views and page-view ends in call order. It also checks that the proxy can hold metrics and
 * traces. Depending on the UBTProxyResult the proxy returns, a metric is either kept from the
 * collector or still sent. Held builders are kept in fields and later sent with
 * sendMetricFromProxy and sendTraceFromProxy, which are expected to deliver them with the proxied
 * page's pvid.
 */
package com.ctrip.ubt.mobile;

import static com.ctrip.ubt.testsupport.TestApp.await;
import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.common.UBTCachePVModel;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;
import com.ctrip.ubt.proxy.IUBTAgentProxy;
import com.ctrip.ubt.proxy.UBTProxyResult;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** A proxy set with setUbtAgentProxy takes metrics, traces and page views; sendMetricFromProxy/sendTraceFromProxy send them. */
@RunWith(RobolectricTestRunner.class)
public class UBTMobileAgentProxyTest {
    /**
     * Filled by the proxy callbacks and read by the test. told records callback order, while
     * metric and trace keep the last builders the proxy held.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private UserMetric.Builder metric;
    private UserTrace.Builder trace;

    private final IUBTAgentProxy proxy = new IUBTAgentProxy() {
        public AtomicInteger createPageViewIdentifyProxy(AtomicInteger id) {
            told.add("create " + id.get());
            return id;
        }

        public String createPageViewIdentifyWithID(String prePageId, int id, String referRelateID) {
            return prePageId;
        }

        public void endPageViewProxy() {
            told.add("end");
        }

        public void endPageViewWithIDProxy(int id) {
            told.add("end " + id);
        }

        public void endPageViewWithIDProxy(String preRefer, String preReferPageId) {
            told.add("end " + preRefer + " " + preReferPageId);
        }

        public void sendPageViewProxy(String id, UBTCachePVModel m) {
            told.add("pv " + id + " " + m.getPage() + " " + m.getPvid());
        }

        // Names starting with t2_free return a false result, and names ending with topic return
        // true, true. Both are expected to still reach the collector. Any other metric is kept
        // here and not sent.
        public UBTProxyResult sendMetricProxy(UserMetric.Builder b, String id, short prio, String rk, Map<String, String> o) {
            if (b.metric_name.startsWith("t2_free")) {
                return new UBTProxyResult(false);
            }
            if (b.metric_name.endsWith("topic")) {
                return new UBTProxyResult(true, true);
            }
            metric = b;
            return new UBTProxyResult(true);
        }

        public UBTProxyResult sendTraceProxy(UserTrace.Builder b, String id, short prio, String rk, Map<String, String> o) {
            trace = b;
            return new UBTProxyResult(true);
        }
    };

    @Test
    public void proxyTakesMetricsTracesAndPageViews() throws Exception {
        TestApp.start();
        UBTMobileAgent agent = UBTMobileAgent.getInstance();
        agent.setUbtAgentProxy(proxy);
        int id = agent.createPageviewIdentify();
        int pvid = agent.startPageView("t2_proxied", null, Map.of("PVSpecify", String.valueOf(id)));
        agent.endPageView();
        agent.endPageViewWithId(id);
        agent.endPageViewWithId("t2_ref", "t2_ref_page");
        // Expected callback order: identify creation, the page view with its identify string, then
        // each of the three end calls.
        assertEquals(List.of("create " + id, "pv " + id + " t2_proxied " + pvid, "end", "end " + id,
                "end t2_ref t2_ref_page"), told);

        agent.sendMetric("t2_held", 1, null);
        agent.trace("t2_held_trace", null);
        assertEquals("t2_held", metric.metric_name);
        assertEquals("t2_held_trace", trace.trace_code);
        agent.sendMetric("t2_also_topic", 2, null);
        agent.sendMetric("t2_free", 3, null);
        assertNotNull(await(p -> p.metric != null && "t2_also_topic".equals(p.metric.metric_name)));
        assertNotNull(await(p -> p.metric != null && "t2_free".equals(p.metric.metric_name)));
        // Because && binds tighter than ||, this fails if either the held metric or the held trace
        // reached the collector.
        assertTrue(TestApp.server().payloads().stream().noneMatch(
                p -> p.metric != null && "t2_held".equals(p.metric.metric_name) || p.trace != null && "t2_held_trace".equals(p.trace.trace_code)));

        // Sending the held builders is expected to deliver them, with the metric carrying the
        // proxied page's pvid.
        agent.sendMetricFromProxy(metric, (short) 3, null);
        agent.sendTraceFromProxy(trace, (short) 6, null);
        Payload m = await(p -> p.metric != null && "t2_held".equals(p.metric.metric_name));
        assertEquals(pvid, m.metric.pvid.intValue());
        assertNotNull(await(p -> p.trace != null && "t2_held_trace".equals(p.trace.trace_code)));
    }
}
