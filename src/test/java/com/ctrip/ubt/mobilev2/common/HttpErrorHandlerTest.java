/*
 * With useHttpSendError on, httpErrorCollect sends sdk_internal_error as a GET to /bf.gif. The
 * checks read the beacon's type, the body positions 3 and 5, the appid at common position 1, and
 * the bill row it records. A second call with the same code adds no beacon. With the switch off,
 * testHttpGetUBTData sends no beacon. When the beacon cannot connect, the same metric with its
 * code later arrives as a normal payload.
 */
package com.ctrip.ubt.mobilev2.common;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.bill.store.BillDBManager;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.StandInUrls;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/** sdk_internal_error as a GET beacon when useHttpSendError is on; stored when it fails. */
@RunWith(RobolectricTestRunner.class)
public class HttpErrorHandlerTest {

    @Test
    public void internalErrorGoesAsBeaconOncePerMinute() throws Exception {
        StandInServer server = TestApp.start();
        DispatcherContext.getInstance().updateConfig("useHttpSendError", "1");
        HttpErrorHandler.getInstance().httpErrorCollect("-205", "t6", "first");
        // Same code right after the first, and the single beacon below shows it is not sent again.
        HttpErrorHandler.getInstance().httpErrorCollect("-205", "t6", "second");

        List<JSONObject> beacons = beacons(server);
        assertEquals(1, beacons.size());
        JSONObject d = beacons.get(0);
        assertEquals("m_metric", d.getString("type"));
        JSONArray body = d.getJSONArray("body");
        assertEquals("sdk_internal_error", body.getString(3));
        assertEquals("-205", body.getJSONObject(5).getString("code"));
        assertEquals("5001", d.getJSONArray("common").getString(1));
        // The beacon is billed as an m_metric send row with report type http.
        assertTrue(BillDBManager.getInstance().query(1000, Long.MAX_VALUE).stream().anyMatch(b ->
                "m_metric".equals(b.getEventType()) && "send".equals(b.getEventStep()) && "http".equals(b.getReportType())));
    }

    @Test
    public void failedBeaconIsStoredAndUploaded() throws Exception {
        StandInServer server = TestApp.start();
        DispatcherContext.getInstance().updateConfig("useHttpSendError", "0");
        int beacons = beacons(server).size();
        HttpErrorHandler.getInstance().testHttpGetUBTData("-302");
        // The beacon count is unchanged, so the off switch stops the GET.
        assertEquals(beacons, beacons(server).size());

        DispatcherContext.getInstance().updateConfig("useHttpSendError", "1");
        // A socket opened on port 0 and closed at once gives a port with nothing listening, so the
        // connection is refused.
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Points the beacon URL at the dead port. The finally block reinstalls the normal server.
        System.setProperty(StandInUrls.PORT_PROPERTY, String.valueOf(deadPort));
        try {
            HttpErrorHandler.getInstance().testHttpGetUBTData("-301");
        } finally {
            StandInUrls.install(server);
        }
        // A metric payload tagged code -301 shows the failed beacon was stored and sent by the
        // normal path.
        assertNotNull(TestApp.await(p -> p.metric != null && "sdk_internal_error".equals(p.metric.metric_name)
                && p.metric.tags.stream().anyMatch(t -> "code".equals(t.key) && "-301".equals(t.value))));
    }

    private static List<JSONObject> beacons(StandInServer server) {
        // Keeps GET requests to /bf.gif, skips the first two characters of each query, and
        // URL-decodes the rest as UTF-8 JSON.
        return server.requests().stream().filter(r -> "GET".equals(r.method) && "/bf.gif".equals(r.path))
                .map(r -> JSON.parseObject(URLDecoder.decode(r.query.substring(2), StandardCharsets.UTF_8)))
                .collect(Collectors.toList());
    }
}
