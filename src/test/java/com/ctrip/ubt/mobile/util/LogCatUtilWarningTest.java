/*
 * Enables debug warnings and sets the rate limit to 0 per second. Five events with no activity
 * then show a toast with a fixed prefix. With an activity on screen, a dialog whose title names
 * the key and m_action appears, and a second burst of the same key adds no dialog. The limit is
 * then raised to 300 and key lists are fetched. An event followed by a metric with the same ACTION
 * key shows one dialog naming the registered type and the calling type.
 */
package com.ctrip.ubt.mobile.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.debug.CheckKeyManager;
import com.ctrip.ubt.stubs.StandInServer;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The warnings of logWarningForLimitedFrequency (rate limit) and logWarningForKey. */
@RunWith(RobolectricTestRunner.class)
public class LogCatUtilWarningTest {
    private final UBTMobileAgent agent = UBTMobileAgent.getInstance();

    /**
     * Sends five events with one key, then runs the main looper so posted toasts and dialogs are
     * shown.
     */
    private void burst(String key) {
        for (int i = 0; i < 5; i++) {
            agent.sendEvent(key, "t", "c", null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void limitedAndMistypedKeysWarnTheDeveloper() throws Exception {
        StandInServer s = TestApp.start();
        UBTInitiator.getInstance().setNeedDebugLogWarning(true);
        // "0" makes every event exceed the limit.
        DispatcherContext.getInstance().updateConfig("EVENT_THRESHOLD_MAXPERSECOND", "0");
        burst("limit_toast");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("用户操作频率达到的限流配置,actualValue:"));

        // With a resumed activity, the warning is shown as a dialog and not as a toast.
        Robolectric.buildActivity(Activity.class).setup();
        burst("limit_dialog");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("埋点[limit_dialog]注册类型为[m_action]", shadowOf(d).getTitle());
        int shown = ShadowDialog.getShownDialogs().size();
        burst("limit_dialog");
        // The shown-dialog count stays the same, so a repeated limited key does not open a second
        // dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // 300 keeps the following sends under the limit, so only the key type mismatch can warn.
        DispatcherContext.getInstance().updateConfig("EVENT_THRESHOLD_MAXPERSECOND", "300");
        for (String type : new String[] {"DEV_TRACE", "METRIC", "MONITOR", "EXPOSURE", "ACTION", "TRACE"}) {
            s.setKeyList(type, "k_" + type);
        }
        // Debug warnings are on, so this fetch loads the key lists set above.
        CheckKeyManager.getInstance().getAllKeys();
        // The event matches k_ACTION's registered type. Only the metric call mismatches, which is
        // why exactly one dialog is added.
        agent.sendEvent("k_ACTION", "t", "c", null);
        agent.sendMetric("k_ACTION", 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("埋点[k_ACTION]注册类型为[ACTION]", shadowOf(d).getTitle());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("调用类型为[METRIC]"));
    }
}
