package com.ctrip.ubt.testsupport;

import android.app.Application;

import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.stubs.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * The app the tests play: the stand-in servers and the SDK started once per test JVM (surefire
 * forks one JVM per test class), in UAT with IP_LIST pointed at the stand-in collector.
 */
public final class TestApp {
    private static StandInServer server;

    private TestApp() {
    }

    /** The stand-in, reached by settings only; the SDK itself is not started. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer().start();
            StandInUrls.install(server);
            DispatcherContext.getInstance().initUBTContext(RuntimeEnvironment.getApplication());
            DispatcherContext.getInstance().updateConfig("IP_LIST", server.tcpAddress());
        }
        return server;
    }

    /** Starts the SDK as an app does and waits for its launch page view at the collector. */
    public static synchronized StandInServer start() throws Exception {
        StandInServer s = server();
        if (!started) {
            Application app = RuntimeEnvironment.getApplication();
            UBTMobileAgent.getInstance().init(app, "5001", "test-client", true, Environment.UAT);
            started = true;
            if (await(p -> p.pv != null && "sdk_app_launch".equals(p.pv.page)) == null) {
                throw new AssertionError("the launch page view did not reach the collector");
            }
        }
        return s;
    }

    private static boolean started;

    /** Live threads whose stack runs through the named class, e.g. a queue's save task. */
    public static long threadsRunning(String className) {
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(f -> className.equals(f.getClassName()))).count();
    }

    /** The first payload the collector holds that matches, waiting up to 30 s; null when none came. */
    public static Payload await(Predicate<Payload> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Payload p : server.payloads()) {
                if (match.test(p)) {
                    return p;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
