/*
 * Checks the hybrid (web page) entry points. startHybridPage opens a page. trackJSLog handles
 * ubt_js_sdk data types plus the domain_lookup and test_case_record commands. trackJSLogV2 sends
 * frame-context data. Payloads are read back from the collector as Hybrid records, whose data and
 * common fields are JSON strings. The tests chain pvids across calls, so each assertion depends on
 * the page views sent before it.
 */
package com.ctrip.ubt.mobile;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** startHybridPage, trackJSLog (ubt_js_sdk, domain_lookup, test_case_record), trackJSLogV2. */
@RunWith(RobolectricTestRunner.class)
public class UBTMobileAgentHybridTest {
    private final UBTMobileAgent agent = UBTMobileAgent.getInstance();

    @Before
    public void start() throws Exception {
        TestApp.start();
    }

    /**
     * Builds a ubt_js_sdk request. Its c entry is the JSON array [page, "", "", refer], and d is
     * the raw data string. The returned map holds the call's status.
     */
    private Map<String, String> js(String type, String page, String refer, String d, String priority) {
        Map<String, Object> m = new HashMap<>();
        m.put("dataType", type);
        m.put("c", JSON.toJSONString(List.of(page, "", "", refer)));
        m.put("d", d);
        m.put("priority", priority);
        return agent.trackJSLog("ubt_js_sdk", m);
    }

    /**
     * Waits for a hybrid payload of the given type and page. A null data argument matches any
     * data.
     */
    private static Hybrid await(String type, String page, String data) throws Exception {
        return TestApp.await(p -> p.hybrid != null && type.equals(p.hybrid.type) && page.equals(p.hybrid.page)
                && (data == null || p.hybrid.data.contains(data))).hybrid;
    }

    @Test
    public void hybridPageViewAndItsLogsReachTheCollector() throws Exception {
        JSONObject start = JSON.parseObject(agent.startHybridPage("h5_start"));
        int startPvid = start.getIntValue("pvid");
        // The returned JSON is expected to hold a new pvid one above its ppv.
        assertEquals(start.getIntValue("ppv") + 1, startPvid);
        Map<String, Object> v2 = new HashMap<>(Map.of("context", JSON.parseArray("[\"h5_start\",\"\",\"\",\"ref0\"]"),
                "ubtList", JSON.parseArray("[[\"a\",\"b\",\"action\"]]")));
        // The frame context string is expected to appear in the payload data, and the action's
        // fromPvid to equal the earlier ppv.
        agent.trackJSLogV2("ubt_js_sdk_v2", v2, "fctx_start");
        Hybrid act = await("ubt_js_sdk_v2", "h5_start", "fctx_start");
        assertEquals(start.getString("ppv"), JSON.parseObject(act.common).getString("fromPvid"));

        // A uinfo record is a page view: its pvid is expected one above the start page. The blank
        // slots of d are expected to be filled with the previous page and pvid, giving [x,
        // h5_start, startPvid].
        assertEquals("true", js("uinfo", "h5_home", "ref1", "[\"x\",\"\",\"\"]", "").get("status"));
        Hybrid pv = await("uinfo", "h5_home", null);
        assertEquals(startPvid + 1, (long) pv.pvid);
        assertEquals(List.of("x", "h5_start", String.valueOf(startPvid)), JSON.parseArray(pv.data, String.class));
        // In common, index 1 holds the vid and index 3 the pvid.
        JSONArray c = JSON.parseArray(pv.common);
        assertEquals(agent.getVid(), c.getString(1));
        assertEquals(String.valueOf(pv.pvid), c.getString(3));

        // Priority "99" is expected to set realtime to 1. The object is wrapped in an array and
        // given pv = vid.common[2].pvid and pi = page.
        js("t", "h5_home", "ref1", "{\"k\":\"t1\"}", "99");
        Hybrid t = await("t", "h5_home", "t1");
        JSONObject td = JSON.parseArray(t.data).getJSONObject(0);
        JSONArray tc = JSON.parseArray(t.common);
        assertEquals(agent.getVid() + "." + tc.getString(2) + "." + pv.pvid, td.getString("pv"));
        assertEquals("h5_home", td.getString("pi"));
        assertEquals(1, (int) t.realtime);

        // A restiming object is expected to be sent as a single-element array.
        js("restiming", "h5_home", "ref1", "{\"k\":\"r1\"}", "");
        assertEquals("[{\"k\":\"r1\"}]", await("restiming", "h5_home", "r1").data);

        // The uinfo for h5_next opens a newer page view. The h5_home error that follows is
        // expected to keep the h5_home pvid in common[3] while its own pvid field is one higher.
        js("uinfo", "h5_next", "ref9", "[\"y\",\"\",\"\"]", "");
        js("error", "h5_home", "ref1", "[\"e1\"]", "");
        Hybrid e = await("error", "h5_home", "e1");
        assertEquals("[\"e1\"]", e.data);
        assertEquals(String.valueOf(pv.pvid), JSON.parseArray(e.common).getString(3));
        assertEquals(pv.pvid + 1, (long) e.pvid);

        // An empty error array sent with priority high is expected to report status false.
        assertEquals("false", js("error", "h5_home", "ref1", "[]", "high").get("status"));
    }

    @Test
    public void domainLookupAndTestCaseRecordAnswerTheCaller() throws Exception {
        // domain_lookup is expected to resolve the host into a comma-separated ips string, and to
        // return only status fail when no host is given.
        Map<String, String> r = agent.trackJSLog("domain_lookup", Map.of("host", "localhost"));
        assertEquals("success", r.get("status"));
        assertTrue(InetAddress.getByName(r.get("ips").split(",")[0]).isLoopbackAddress());
        assertEquals(Map.of("status", "fail"), agent.trackJSLog("domain_lookup", Map.of()));

        Map<String, Object> got = new HashMap<>();
        // test_case_record is expected to pass its map to the record listener and return an empty
        // map. An unknown type returns fail.
        RecordCaseManager.getInstance().setRecordCaseListener(got::putAll);
        assertTrue(agent.trackJSLog("test_case_record", Map.of("case", "c1")).isEmpty());
        assertEquals(Map.of("case", "c1"), got);
        assertEquals("fail", agent.trackJSLog("nope", Map.of()).get("status"));
    }

    @Test
    public void trackJSLogV2SendsPageViewsAndMapsLaterData() throws Exception {
        Map<String, Object> m = new HashMap<>();
        m.put("context", JSON.parseArray("[\"v2_page\",\"\",\"\",\"ref2\"]"));
        m.put("ubtList", JSON.parseArray("[[\"a\",\"b\",\"pv\"]]"));
        // A v2 pv is expected to record the previous page as fromPage and to make v2_page the
        // current page.
        String prevPage = agent.getPageID();
        assertEquals("true", agent.trackJSLogV2("ubt_js_sdk_v2", m, "fctx_pv").get("status"));
        Hybrid pv = await("ubt_js_sdk_v2", "v2_page", "fctx_pv");
        assertEquals(prevPage, JSON.parseObject(pv.common).getString("fromPage"));
        assertEquals("v2_page", agent.getPageID());

        m.put("ubtList", JSON.parseArray("[[\"a\",\"b\",\"action\"]]"));
        // An action sent after the v2 pv is expected to share that pv's pvid.
        agent.trackJSLogV2("ubt_js_sdk_v2", m, "fctx_act");
        Hybrid act = await("ubt_js_sdk_v2", "v2_page", "fctx_act");
        assertEquals(pv.pvid, act.pvid);

        // A type other than ubt_js_sdk_v2 returns fail. With openHybridV2 set to 0, the call
        // returns false, and the flag is restored because the config is shared.
        assertEquals("fail", agent.trackJSLogV2("other", m, "x").get("status"));
        DispatcherContext.getInstance().updateConfig("openHybridV2", "0");
        assertEquals("false", agent.trackJSLogV2("ubt_js_sdk_v2", m, "x").get("status"));
        DispatcherContext.getInstance().updateConfig("openHybridV2", "1");
    }
}
