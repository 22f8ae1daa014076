package com.ctrip.ubt.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ctrip.ubt.mobile.util.Debug;
import com.ctrip.ubt.mobile.util.DebugUtil;
import com.ctrip.ubt.mobile.util.TestLogFile;
import com.ctrip.ubt.mobilev2.common.ConfigManager;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** processURL, setDebugServerIPPort, setUBTDebugMode, dev config, the debug log file. */
@RunWith(RobolectricTestRunner.class)
public class UBTQRDebugTest {

    @Test
    public void qrCodeSendsToTheDebugServerAndLogsToFile() throws Exception {
        TestApp.start();
        StandInServer dbg = new StandInServer().start();
        UBTMobileAgent agent = UBTMobileAgent.getInstance();
        // A URL without the ubtdebug scheme is expected to be refused.
        assertFalse(agent.processURL("https://config.example/?debug=1"));
        assertTrue(agent.processURL("ubtdebug://config?server=" + dbg.tcpAddress() + "&debug=1&IP_LIST=127.0.0.1:1"));
        assertEquals(dbg.tcpAddress(), DebugUtil.getTCPDebugIP());
        assertEquals("127.0.0.1:1", ConfigManager.getInstance().getConfigInfoForDev().get("IP_LIST"));

        agent.sendEvent("qr_event", "t", "c", null);
        // The debug server is expected to receive at least one payload within 20 seconds.
        assertTrue(dbg.awaitPayloads(1, 20000));
        assertTrue(TestLogFile.readFile("debug", "ubt_debug.log").contains("send tcp connect server:" + dbg.tcpAddress()));
        // Running the main looper lets the posted toast appear before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UBT debug mode is on, server: " + dbg.tcpAddress(), ShadowToast.getTextOfLatestToast());

        UBTInitiator.getInstance().setUBTDebugMode(false);
        assertEquals("", DebugUtil.getTCPDebugIP());
        Debug.getInstance().addLog("after_debug_off");
        // After debug mode is turned off, new log lines are expected not to reach the debug file.
        assertFalse(TestLogFile.readFile("debug", "ubt_debug.log").contains("after_debug_off"));
        UBTInitiator.getInstance().setDebugServerIPPort("");
        assertFalse(DebugUtil.isDebugMode());
    }
}
