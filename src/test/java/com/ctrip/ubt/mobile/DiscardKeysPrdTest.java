/*
 * Runs the agent in PRD with the server listing t3_discarded as a discard key. After init the test
 * polls DiscardKeyService until the key is loaded. It then sends a trace, a monitor and an
 * exposure under that key, plus a trace and a monitor under a kept key. The kept events and the
 * exposure must arrive; no discarded trace or monitor may.
 */
package com.ctrip.ubt.mobile;

import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.service.DiscardKeyService;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Guards (PRD): keys of the discard-key service are dropped; exposures skip the list. */
@RunWith(RobolectricTestRunner.class)
public class DiscardKeysPrdTest {

    @Test
    public void discardedKeysAreDropped() throws Exception {
        StandInServer server = TestApp.server();
        server.setDiscardKeys("t3_discarded");
        // Written before init, so the PRD start connects to the test server.
        DispatcherContext.getInstance().updateConfig("SERVER_IP_List", server.tcpAddress());
        UBTMobileAgent agent = UBTMobileAgent.getInstance();
        agent.init(RuntimeEnvironment.getApplication(), "5001", "test-client", true, Environment.PRD);
        long end = System.currentTimeMillis() + 20000;
        // The discard list loads after init returns, so the test polls every 50 ms for up to 20
        // seconds.
        while (!DiscardKeyService.getInstance().isNeedToDiscard("t3_discarded") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(DiscardKeyService.getInstance().isNeedToDiscard("t3_discarded"));

        agent.trace("t3_discarded", null);
        agent.trackMonitor("t3_discarded", 1, null);
        agent.trackExposure("t3_discarded", 5, "", Map.of("ContextType", "ContextTypeTime"));
        agent.trace("t3_kept", null);
        agent.trackMonitor("t3_kept", 1, null);

        assertNotNull(TestApp.await(x -> x.trace != null && "t3_kept".equals(x.trace.trace_code)));
        assertNotNull(TestApp.await(x -> x.monitor != null && "t3_kept".equals(x.monitor.metric_name)));
        assertNotNull(TestApp.await(x -> x.exposure != null && "t3_discarded".equals(x.exposure.key)));
        // This check runs after the kept events, which were sent later, have arrived, so the
        // discarded ones had the same chance to arrive.
        for (Payload p : server.payloads()) {
            assertFalse(p.trace != null && "t3_discarded".equals(p.trace.trace_code));
            assertFalse(p.monitor != null && "t3_discarded".equals(p.monitor.metric_name));
        }
    }
}
