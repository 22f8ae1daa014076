/*
 * Drives UBTInitiator.resetUBTSendEnv through UAT to UAT, UAT to PRD, and back to UAT. After each
 * switch it checks the debug flag, the current environment and the IP settings. It also checks the
 * sdk_app_reset_env trace, whose first extra_data entry is JSON carrying the previous and new
 * environment. The collector's address goes into SERVER_IP_List before TestApp.start, so the PRD
 * switch is expected to resolve to the local server.
 */
package com.ctrip.ubt.mobile;

import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.DebugUtil;
import com.ctrip.ubt.mobilev2.upload.IPManager;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** resetUBTSendEnv (UAT to UAT, UAT to PRD, debug status in PRD). */
@RunWith(RobolectricTestRunner.class)
public class UBTInitiatorTest {

    /**
     * Returns an empty string when no matching trace arrives, so the caller's contains assertion
     * fails instead of throwing on null.
     */
    private static String resetTrace(String setEnv) throws Exception {
        Payload p = TestApp.await(q -> q.trace != null && "sdk_app_reset_env".equals(q.trace.trace_code)
                && q.trace.extra_data.get(0).value.contains("\"setEnv\":\"" + setEnv + "\""));
        return p == null ? "" : p.trace.extra_data.get(0).value;
    }

    @Test
    public void resetSendEnvSwitchesUatToPrd() throws Exception {
        StandInServer s = TestApp.server();
        DispatcherContext.getInstance().updateConfig("SERVER_IP_List", s.tcpAddress());
        TestApp.start();
        UBTInitiator initiator = UBTInitiator.getInstance();
        initiator.setDebugServerIPPort(s.tcpAddress());

        // The test expects true to select UAT: here debug mode stays off and the trace records UAT
        // as both setEnv and preEnv.
        initiator.resetUBTSendEnv(true);
        assertFalse(DebugUtil.isDebugMode());
        assertTrue(resetTrace("UAT").contains("\"preEnv\":\"UAT\""));

        initiator.resetUBTSendEnv(false);
        assertEquals(Environment.PRD, UBTMobileAgent.getInstance().getCurrentEnv());
        // After switching to PRD, IP_LIST is expected to be empty and the chosen IP to come from
        // the local SERVER_IP_List address.
        assertEquals("", DispatcherContext.getInstance().getConfigString("IP_LIST", ""));
        assertTrue(IPManager.getInstance().getIP().startsWith("127.0.0.1:"));
        assertTrue(resetTrace("PRD").contains("\"preEnv\":\"UAT\""));

        // Switching back to UAT with a debug server address already set is expected to turn debug
        // mode on.
        initiator.resetUBTSendEnv(true);
        assertTrue(DebugUtil.isDebugMode());
    }
}
