/*
 * Checks native page views end to end. It covers pvid numbering, current-page state, change
 * listeners, the payloads and duration metric sent to the collector, PVSpecify binding of events
 * to a page view, and section data parked across endPageView. Each test starts the collector first
 * and finds payloads by page or metric name.
 */
package com.ctrip.ubt.mobile;

import static com.ctrip.ubt.mobile.util.TypeConvertUtil.mapFieldEntryToMap;
import static com.ctrip.ubt.testsupport.TestApp.await;
import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.service.CoreConfigInfoManager;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Native page views, PVSpecify binding with the topic cache, section data, listeners. */
@RunWith(RobolectricTestRunner.class)
public class UBTMobileAgentPageViewTest {
    private final UBTMobileAgent agent = UBTMobileAgent.getInstance();

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @Test
    public void pageViewsAreNumberedSentKeptAndTold() throws Exception {
        // The listener receives the page id and an attribute map, which is expected to include the
        // previous page under __ubt_pre_pageID.
        Map<String, Map<String, String>> told = new ConcurrentHashMap<>();
        UBTBusinessManager.getInstance().addPageViewChangeListener(told::put);
        int home = agent.startPageView("t2_home");
        Map<String, Object> attr = new HashMap<>();
        attr.put("k", "v");
        int list = agent.startPageView("t2_list", attr);

        // Consecutive page views are expected to get consecutive pvids. The test also expects
        // getPrevPageViewID to equal the latest one.
        assertEquals(home + 1, list);
        assertEquals(list, agent.getPrevPageViewID());
        assertEquals("t2_list", agent.getPageID());
        Map<String, String> current = agent.getCurrentPage();
        assertEquals("t2_list", current.get("page"));
        assertEquals("t2_home", current.get("prevpage"));
        assertEquals(String.valueOf(list), current.get("pvid"));
        assertTrue(current.get("info").contains("\"k\":\"v\""));
        assertEquals(list, CoreConfigInfoManager.getInstance().getPVID(0));
        assertEquals("t2_home", told.get("t2_list").get("__ubt_pre_pageID"));
        assertEquals("v", told.get("t2_list").get("k"));

        Payload pv = await(p -> p.pv != null && "t2_list".equals(p.pv.page));
        assertEquals(list, pv.pv.pvid.intValue());
        assertEquals(home, pv.pv.prevpvid.intValue());
        assertEquals("t2_home", pv.pv.prevpage);
        assertEquals("v", mapFieldEntryToMap(pv.pv.extra_data).get("k"));
        // Leaving t2_home is expected to emit an sdk_app_pv_duration metric tagged with that page.
        assertNotNull(await(p -> p.metric != null && "sdk_app_pv_duration".equals(p.metric.metric_name)
                && "t2_home".equals(mapFieldEntryToMap(p.metric.tags).get("page"))));
        // A timestamp of 0 is expected to find no page, while the pv's own timestamp finds
        // t2_list.
        assertEquals("", agent.getLatestPageIdByTs(null, 0));
        assertEquals("t2_list", agent.getLatestPageIdByTs(null, pv.pv.ts));
    }

    @Test
    public void pvSpecifyBindsCachedAndLaterEvents() throws Exception {
        // Events tagged with this identify are sent before any page view exists. They are expected
        // to be held, then bound to the page view started with PVDefaultIdentify, which takes on
        // the identify and marks __ubt_identify_auto_fix as 1.
        int id = agent.createPageviewIdentify();
        Map<String, String> ext = new HashMap<>();
        ext.put("PVSpecify", String.valueOf(id));
        agent.sendMetric("t2_early_metric", 1, null, ext);
        agent.trace("t2_early_trace", new HashMap<String, String>(), ext);
        agent.startPageView("t2_bound", null, Map.of("PVSpecify", "PVDefaultIdentify"));
        agent.sendMetric("t2_late_metric", 2, null, ext);
        agent.sendMetric("t2_old_metric", 3, null, Map.of("PVSpecify", "0"));

        Payload pv = await(p -> p.pv != null && "t2_bound".equals(p.pv.page));
        Map<String, String> pvAttr = mapFieldEntryToMap(pv.pv.extra_data);
        assertEquals(String.valueOf(id), pvAttr.get("__ubt_identify"));
        assertEquals("1", pvAttr.get("__ubt_identify_auto_fix"));
        Payload trace = await(p -> p.trace != null && "t2_early_trace".equals(p.trace.trace_code));
        assertEquals(pv.pv.pvid, trace.trace.pvid);
        for (String name : new String[]{"t2_early_metric", "t2_late_metric"}) {
            Payload m = await(p -> p.metric != null && name.equals(p.metric.metric_name));
            assertEquals(pv.pv.pvid, m.metric.pvid);
            // Metrics bound through the identify are expected to carry relation status 4.1. The
            // metric tagged with PVSpecify 0 is expected to carry 4.4.
            assertEquals("4.1", mapFieldEntryToMap(m.metric.tags).get("__ubt_relation_Status"));
        }
        Payload old = await(p -> p.metric != null && "t2_old_metric".equals(p.metric.metric_name));
        assertEquals("4.4", mapFieldEntryToMap(old.metric.tags).get("__ubt_relation_Status"));
    }

    @Test
    public void endPageViewParksSectionDataUntilTheNextPageView() throws Exception {
        agent.startPageView("t2_left");
        // After endPageView, a metric tagged ContextTypeSection is expected to wait and take the
        // pvid and page of the next page view.
        agent.endPageView();
        agent.sendMetric("t2_section", 1, null, Map.of("ContextType", "ContextTypeSection"));
        int next = agent.startPageView("t2_next");

        Payload m = await(p -> p.metric != null && "t2_section".equals(p.metric.metric_name));
        assertEquals(next, m.metric.pvid.intValue());
        assertEquals("t2_next", m.metric.page);
    }
}
