/*
 * Drives the SDK end to end against a local server and prints one line per decoded payload. The
 * server's URLs are installed and IP_LIST is written into DispatcherContext before agent.init, so
 * the SDK's TCP sender targets the local collector. After init it waits for the launch page view,
 * then sends a page view with several kinds of events inside it. Finally it ends the page and the
 * app, waits for delivery and prints the results.
 */
package com.ctrip.ubt.example;

import android.app.Application;

import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.StandInUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The example: plays an app under Robolectric. It starts the stand-in servers, starts the SDK in
 * UAT with IP_LIST pointed at the stand-in collector, sends one event of each kind and prints what
 * the collector decoded. Run with {@code mvn -B test -Dtest=ExampleApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer().start();
        StandInUrls.install(server);
        Application app = RuntimeEnvironment.getApplication();
        DispatcherContext.getInstance().initUBTContext(app);
        DispatcherContext.getInstance().updateConfig("IP_LIST", server.tcpAddress());

        UBTMobileAgent agent = UBTMobileAgent.getInstance();
        agent.init(app, "5001", "example-client", true, Environment.UAT);
        // init finishes on its own thread; its launch page view at the collector shows it is done
        long end = System.currentTimeMillis() + 30000;
        // Polls every 100 ms for up to 30 seconds. If the launch page view never shows up, the run
        // still continues, and the events then race the unfinished init.
        while (System.currentTimeMillis() < end
                && server.payloads().stream().noneMatch(p -> p.pv != null && "sdk_app_launch".equals(p.pv.page))) {
            Thread.sleep(100);
        }

        // The same attribute map is passed to every call below.
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("from", "example");
        agent.startPageView("example_home", attrs);
        agent.sendEvent("example_click", "buy_button", "shop", attrs);
        agent.sendMetric("example_load_time", 120, attrs);
        agent.trace("example_trace", attrs);
        agent.trackExposure("example_banner", 1500, "banner-1", null);
        agent.sendMalfunction(1, "example", "example malfunction", "", "", 1, attrs);
        agent.endPageView();
        // Called after endPageView, so the page view is closed before the app ends.
        agent.appTerminated();

        // Waits for delivery with a 30000 ms limit; whatever has arrived by then is printed.
        server.awaitPayloads(10, 30000);
        for (Payload p : server.payloads()) {
            System.out.println(describe(p));
        }
        // Stopping the server lets the test run end.
        server.stop();
    }

    private static String describe(Payload p) {
        // The first non-null field wins, in this fixed order. A page view has no separate key, so
        // its page name fills both the key and page columns.
        if (p.pv != null) return line("pv", p.pv.page, p.pv.page, p.pv.pvid, p.pv.sid);
        if (p.action != null) return line("action", p.action.action_code, p.action.page, p.action.pvid, p.action.sid);
        if (p.metric != null) return line("metric", p.metric.metric_name, p.metric.page, p.metric.pvid, p.metric.sid);
        if (p.trace != null) return line("trace", p.trace.trace_code, p.trace.page, p.trace.pvid, p.trace.sid);
        if (p.monitor != null) return line("monitor", p.monitor.metric_name, p.monitor.page, p.monitor.pvid, p.monitor.sid);
        if (p.exposure != null) return line("exposure", p.exposure.key, p.exposure.page, p.exposure.pvid, p.exposure.sid);
        if (p.malfunction != null) return line("malfunction", p.malfunction.category, p.malfunction.page, p.malfunction.pvid, p.malfunction.sid);
        if (p.hybrid != null) return line("hybrid", p.hybrid.type, p.hybrid.page, p.hybrid.pvid, p.hybrid.sid);
        // A payload of any other kind prints through its own toString.
        return "other " + p;
    }

    private static String line(String type, String key, String page, Long pvid, Long sid) {
        // Left-justified widths keep the columns aligned: "pv" is padded to 11 characters, and a
        // null pvid or sid prints as "null".
        return String.format("%-11s key=%-22s page=%-14s pvid=%s sid=%s", type, key, page, pvid, sid);
    }
}
