/*
 * Exercises restrict mode through an Executor passed to init. The first init runs in restrict
 * mode; an event is sent, and the test polls the bill store until that event is recorded as
 * restricted. The second init, with restrict mode off, must use the same executor again and reach
 * the launch page view.
 */
package com.ctrip.ubt.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ctrip.ubt.mobile.bill.store.BillDBManager;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/** Restrict mode drops events billed as restricted; leaving it, init with an Executor starts fully. */
@RunWith(RobolectricTestRunner.class)
public class AgentRestrictTest {
    /**
     * Scans the records BillDBManager.query returns for an m_action entry whose step is
     * api_restricted.
     */
    private static boolean restrictedBilled() {
        return BillDBManager.getInstance().query(500, Long.MAX_VALUE).stream()
                .anyMatch(b -> "m_action".equals(b.getEventType()) && "api_restricted".equals(b.getEventStep()));
    }

    @Test
    public void restrictModeDropsThenInitWithExecutorStarts() throws Exception {
        StandInServer server = TestApp.server();
        Application app = RuntimeEnvironment.getApplication();
        UBTMobileAgent agent = UBTMobileAgent.getInstance();
        AtomicInteger runs = new AtomicInteger();
        // Counts tasks and runs each on a fresh thread, so runs equals the number of tasks the
        // init calls hand over.
        Executor executor = r -> {
            runs.incrementAndGet();
            new Thread(r).start();
        };
        agent.setRestrictMode(true);
        agent.init(app, "5001", "t1", true, Environment.UAT, executor);
        agent.sendEvent("t1_restricted", "", "", null);
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 seconds, since billing happens off the calling thread.
        while (!restrictedBilled() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(restrictedBilled());

        agent.setRestrictMode(false);
        agent.init(app, "5001", "t1", true, Environment.UAT, executor);
        // A count of 2 means each init handed the executor exactly one task.
        assertEquals(2, runs.get());
        assertNotNull(TestApp.await(p -> p.pv != null && "sdk_app_launch".equals(p.pv.page)));
        // The restricted event never reaches the collector, even after a full start, so it was
        // dropped rather than held.
        assertTrue(server.payloads().stream().noneMatch(p -> p.action != null && "t1_restricted".equals(p.action.action_code)));
    }
}
