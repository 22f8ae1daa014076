package com.ctrip.ubt.mobile;

import static com.ctrip.ubt.mobile.util.TypeConvertUtil.mapFieldEntryToMap;
import static com.ctrip.ubt.testsupport.TestApp.await;
import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** sendEvent, sendMetric, makeCustomerUserMetricMsg, delta metrics. */
@RunWith(RobolectricTestRunner.class)
public class UBTMobileAgentEventMetricTest {
    private final UBTMobileAgent agent = UBTMobileAgent.getInstance();

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    /**
     * Returns the first received payload whose metric name matches.
     */
    private static Payload metric(String name) throws InterruptedException {
        return await(p -> p.metric != null && name.equals(p.metric.metric_name));
    }

    @Test
    public void sendEventBothForms() throws Exception {
        // The action sent next is expected to carry this pvid and page, taken from the current
        // page view.
        int pvid = agent.startPageView("t2_shop");
        Map<String, Object> props = new HashMap<>();
        // The integer 7 is expected to arrive as the string "7" in extra_data.
        props.put("n", 7);
        agent.sendEvent("t2_click", "buy", "shop", props);
        // The fifth argument's Routing_keys entry is expected to become the payload_meta
        // routing_keys list.
        agent.sendEvent("t2_click_rk", "buy", "shop", null, Map.of("Routing_keys", "t2_route"));

        Payload a = await(p -> p.action != null && "t2_click".equals(p.action.action_code));
        assertEquals(pvid, a.action.pvid.intValue());
        assertEquals("t2_shop", a.action.page);
        assertEquals("buy", a.action.target);
        assertEquals("shop", a.action.category);
        assertEquals("7", mapFieldEntryToMap(a.action.extra_data).get("n"));
        Payload b = await(p -> p.action != null && "t2_click_rk".equals(p.action.action_code));
        assertEquals(List.of("t2_route"), b.payload_meta.routing_keys);
    }

    @Test
    public void sendMetricFormsAndRealtime() throws Exception {
        agent.sendMetric("t2_plain", 1.5, Map.of("t", "x"));
        // A priority of 99 and a Strategy value of "99" are both expected to set realtime to 1,
        // while the plain call stays at 0.
        agent.sendMetric("t2_prio", 2, null, (short) 99);
        agent.sendMetric("t2_strategy", 3, null, Map.of("Strategy", "99"));

        Payload plain = metric("t2_plain");
        assertEquals(1.5, plain.metric.metric_value, 0);
        assertEquals(0, plain.metric.realtime.intValue());
        assertEquals("x", mapFieldEntryToMap(plain.metric.tags).get("t"));
        assertEquals(1, metric("t2_prio").metric.realtime.intValue());
        assertEquals(1, metric("t2_strategy").metric.realtime.intValue());
    }

    @Test
    public void customerMetricMessageIsBuiltWithMeta() {
        // The message is built and returned without sending, so it can be inspected directly. The
        // test expects priority 4, the metric fields, the agent's vid and appid "5001" in the
        // meta.
        Message msg = agent.makeCustomerUserMetricMsg("t2_cust", 4, Map.of("c", "d"));

        assertEquals(4, msg.getPriority());
        assertEquals("t2_cust", msg.getPayload().metric.metric_name);
        assertEquals(4.0, msg.getPayload().metric.metric_value, 0);
        assertEquals("d", mapFieldEntryToMap(msg.getPayload().metric.tags).get("c"));
        assertEquals(agent.getVid(), msg.getPayload().payload_meta.vid);
        assertEquals("5001", msg.getPayload().payload_meta.appid);
    }

    @Test
    public void deltaMetricSendsTheDifference() throws Exception {
        int pvid = agent.startPageView("t2_delta_page");
        // Sets a baseline of 10, so the send of 25 is expected to produce 25 - 10 = 15.
        agent.initDeltaMetric("t2_delta", 10);
        agent.sendDeltaMetric("t2_delta", 25, null);
        // The supplied map carries its own sid, pvid and page, which the delta metric is expected
        // to use instead of the current page view.
        Map<String, String> own = Map.of("sid", "3", "pvid", "77", "page", "t2_other", "vid", "v");
        agent.sendDeltaMetric("t2_delta_own", 5, own);
        // The await filters on value 3 to pick this second send, which gives 8 - 5.
        agent.sendDeltaMetric("t2_delta_own", 8, own);

        Payload d = metric("t2_delta");
        assertEquals(15, d.metric.metric_value, 0);
        assertEquals(pvid, d.metric.pvid.intValue());
        assertEquals("t2_delta_page", d.metric.page);
        Payload o = await(p -> p.metric != null && "t2_delta_own".equals(p.metric.metric_name)
                && p.metric.metric_value == 3);
        assertNotNull(o);
        assertEquals(77, o.metric.pvid.intValue());
        assertEquals("t2_other", o.metric.page);
        assertEquals(3, o.metric.sid.intValue());
    }
}
