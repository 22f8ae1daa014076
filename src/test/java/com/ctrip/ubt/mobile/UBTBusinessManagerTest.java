/*
 * Checks that a data-message listener registered and then opened on the UBTBusinessManager
 * singleton receives a sent event exactly once. The test first waits for the collector to receive
 * the action, then polls the listener's list.
 */
package com.ctrip.ubt.mobile;

import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Data-message listeners get each saved batch once the listener is opened. */
@RunWith(RobolectricTestRunner.class)
public class UBTBusinessManagerTest {

    @Test
    public void openedDataMessageListenerGetsSavedBatches() throws Exception {
        TestApp.start();
        // The list is filled by the listener callback and read by the polling loop below.
        List<Message> got = new CopyOnWriteArrayList<>();
        UBTBusinessManager.getInstance().addDataMessageListener(got::addAll);
        UBTBusinessManager.getInstance().openUBTDataMessageListener(true);
        UBTMobileAgent.getInstance().sendEvent("t2_listened", "t", "c", null);

        assertNotNull(TestApp.await(p -> p.action != null && "t2_listened".equals(p.action.action_code)));
        long end = System.currentTimeMillis() + 20000;
        // Polls in 50 ms steps for up to 20 seconds. The assertion that follows requires exactly
        // one match, so a duplicate delivery also fails.
        while (got.stream().noneMatch(UBTBusinessManagerTest::listened) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, got.stream().filter(UBTBusinessManagerTest::listened).count());
    }

    private static boolean listened(Message m) {
        return m.getPayload().action != null && "t2_listened".equals(m.getPayload().action.action_code);
    }
}
