/*
 * Starts the agent once in PRD. Before init, SERVER_IP_List is preset to the server's TCP address
 * and ServerIPConfig's static port is set to the server's TCP port. The first test checks that the
 * IP list is requested on the primary path with appID, stored, used by IPManager, and that an
 * event adds TCP frames. The second test sends HTTP to a server that answers 503 and points the IP
 * list at an unreachable port. It reloads the config, waits for the primary path to be retried,
 * then restores the normal server and waits for the backup path to restore the stored address.
 */
package com.ctrip.ubt.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobilev2.upload.IPManager;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.StandInUrls;
import com.ctrip.ubt.testsupport.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Server IP list in PRD (asked, stored in SERVER_IP_List, used by the senders, retried on the backup host). */
@RunWith(RobolectricTestRunner.class)
public class ServerIPConfigTest {
    private static final String PRIMARY = "/restapi/soa2/23196/json/getUbtServerIP";
    private static final String BACKUP = "/api/json/getUbtServerIP";
    /**
     * Set by start() on first use. While it is non-null, later calls skip the setup.
     */
    private static StandInServer server;

    /**
     * Synchronized so two callers cannot both run the one-time setup. It returns the TCP host:port
     * that tests compare against.
     */
    private static synchronized String start() throws Exception {
        if (server == null) {
            server = TestApp.server();
            // Preset before init, so senders already have a reachable address.
            DispatcherContext.getInstance().updateConfig("SERVER_IP_List", server.tcpAddress());
            // A private static field, hence set(null, ...), holding the port as a string.
            Field port = ServerIPConfig.class.getDeclaredField("port");
            port.setAccessible(true);
            port.set(null, String.valueOf(server.tcpPort()));
            UBTMobileAgent.getInstance().init(RuntimeEnvironment.getApplication(), "5001", "test-client", true, Environment.PRD);
            // ForbidLocalIp turning "0" marks the startup config exchange as done. No clock
            // advance is needed here.
            assertTrue(poll(() -> "0".equals(setting("ForbidLocalIp")), false));
        }
        return server.tcpAddress();
    }

    @Test
    public void serverIpListIsAskedStoredAndUsed() throws Exception {
        String address = start();
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals(PRIMARY) && r.bodyText().contains("appID")));
        assertEquals(address, setting("SERVER_IP_List"));
        assertEquals(address, IPManager.getInstance().getIP());
        // TCP frames are counted before the event, so a higher count afterwards shows the event
        // went over TCP.
        long frames = server.requests().stream().filter(r -> r.method.equals("TCP")).count();
        UBTMobileAgent.getInstance().sendEvent("t5_prd", "t", "c", null);
        assertNotNull(TestApp.await(p -> p.action != null && "t5_prd".equals(p.action.action_code)));
        assertTrue(server.requests().stream().filter(r -> r.method.equals("TCP")).count() > frames);
    }

    @Test
    public void failedRequestsAreRetriedThenTheBackupHostIsAsked() throws Exception {
        String address = start();
        List<String> failed = new CopyOnWriteArrayList<>();
        // The loopback address on a free port. Each request's path is recorded and answered with
        // 503 and no body.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", exchange -> {
            failed.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        try {
            System.setProperty(StandInUrls.PORT_PROPERTY, String.valueOf(down.getAddress().getPort()));
            // Port 1 on loopback has nothing listening, so only a new answer from the server can
            // restore the address.
            DispatcherContext.getInstance().updateConfig("SERVER_IP_List", "127.0.0.1:1");
            // IPManager re-reads the list that was just changed.
            IPManager.getInstance().updateIPList();
            ServerIPConfig.getInstance().loadServerIPConfig();
            // advance is true, so each round moves the main looper a minute and lets delayed
            // retries run. Two or more primary requests show a retry.
            assertTrue(poll(() -> failed.stream().filter(PRIMARY::equals).count() >= 2, true));
            // Switches back to the normal server, so the backup request can succeed.
            StandInUrls.install(server);
            assertTrue(poll(() -> server.requests().stream().anyMatch(r -> r.path.equals(BACKUP))
                    && address.equals(setting("SERVER_IP_List")), true));
            assertEquals(address, IPManager.getInstance().getIP());
        } finally {
            // Repeated in finally, so a failed assertion still leaves the normal server installed
            // for other tests.
            StandInUrls.install(server);
            down.stop(0);
        }
    }

    private static String setting(String key) {
        // Reads a setting with an empty-string default.
        return ConfigService.getSettings(null, key, "");
    }

    /** Polls up to 30 s; with advance, also moves the main looper's clock a minute per round. */
    private static boolean poll(BooleanSupplier condition, boolean advance) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a failed condition, so it returns false at most
            // about one round after 30 s.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (advance) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            }
            Thread.sleep(50);
        }
        return true;
    }
}
