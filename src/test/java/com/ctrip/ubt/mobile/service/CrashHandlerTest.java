/*
 * Installs a recording default handler before start, so CrashHandler becomes the default and hands
 * each exception on to that recorder. Passing the same exception twice must reach the recorder
 * twice, while the o_crash_happened malfunction is reported with message and backtrace and the
 * metric of that name is counted only once. A metric sent after the crash shows the agent keeps
 * sending.
 */
package com.ctrip.ubt.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An uncaught exception is reported once (metric and malfunction o_crash_happened) and handed on. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void crashReportedOnceAndPassedOn() throws Exception {
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        // Must be installed before TestApp.start(), so it is the previous handler that
        // CrashHandler forwards to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        TestApp.start();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), handler);
        IllegalStateException crash = new IllegalStateException("t1 crash");
        handler.uncaughtException(Thread.currentThread(), crash);
        // A second call with the same throwable checks that forwarding repeats while reporting
        // does not.
        handler.uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash, crash), passedOn);

        Payload mal = TestApp.await(p -> p.malfunction != null && "o_crash_happened".equals(p.malfunction.category));
        assertEquals("t1 crash", mal.malfunction.message);
        assertTrue(mal.malfunction.backtrace.contains("IllegalStateException"));
        // Waiting for this later metric also gives a second crash metric time to arrive before the
        // count below.
        UBTMobileAgent.getInstance().sendMetric("t1_after_crash", 1, null);
        assertNotNull(TestApp.await(p -> p.metric != null && "t1_after_crash".equals(p.metric.metric_name)));
        // Exactly one o_crash_happened metric may appear among all recorded payloads.
        assertEquals(1, TestApp.server().payloads().stream()
                .filter(p -> p.metric != null && "o_crash_happened".equals(p.metric.metric_name)).count());
    }
}
