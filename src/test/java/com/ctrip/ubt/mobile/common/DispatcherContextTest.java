/*
 * Checks that DispatcherContext, DBManager, ConfigService and DBManagerHelper read and write one
 * config store. A value written through one is read back through another. A fresh
 * DispatcherContext, built through its private constructor, stands for a restart and still sees
 * the stored values after initUBTContext. A value set on it before initUBTContext wins over the
 * stored one and is written back. The second test calls each switch getter by reflection, checks
 * its default, flips it, and checks that clearing the key restores the default.
 */
package com.ctrip.ubt.mobile.common;

import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.service.ConfigService;
import com.ctrip.ubt.mobilev2.store.DBManager;
import com.ctrip.ubt.mobilev2.store.DBManagerHelper;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** Config layer: one store for updateConfig, DBManager, ConfigService and a restart; switches. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherContextTest {

    @Test
    public void configIsOneStoreThatSurvivesRestart() throws Exception {
        TestApp.server();
        DispatcherContext config = DispatcherContext.getInstance();
        config.updateConfig("UBT_SID", "42");
        assertEquals(42, DBManager.getConfigLong("UBT_SID", 0));
        ConfigService.updateSettings(null, "latest_success_pvid", "7");
        assertEquals("7", config.getConfigString("latest_success_pvid", ""));
        config.updateConfig("t6_early", "stored");

        // Reflection reaches the private no-arg constructor, giving an instance with empty memory
        // while the database keeps its rows.
        Constructor<DispatcherContext> c = DispatcherContext.class.getDeclaredConstructor();
        c.setAccessible(true);
        DispatcherContext restarted = c.newInstance();
        // Set before initUBTContext. The assertions show this in-memory value beats the stored
        // "stored" and replaces it in the database.
        restarted.updateConfig("t6_early", "memory");
        restarted.initUBTContext(RuntimeEnvironment.getApplication());
        assertEquals(42, restarted.getConfigLong("UBT_SID", 0));
        assertEquals("7", restarted.getConfigString("latest_success_pvid", ""));
        assertEquals("memory", restarted.getConfigString("t6_early", ""));
        assertEquals("memory", DBManagerHelper.getInstance().queryConfigByKey("t6_early", null));
    }

    @Test
    public void switchesHaveTheirDefaultsAndTurn() throws Exception {
        // Switches whose getter returns true when the key is unset.
        String[] on = {"openBill", "useHttpPost", "openResponseParse", "useTCPRefactoring", "openDBOptimize",
                "openRetryIntervalResize", "openDiscardKeys", "validationKey", "useDirectSendData", "ipManagerV2",
                "openLogSendStatus", "openHybridV2"};
        // Switches whose getter returns false when the key is unset.
        String[] off = {"switchTcpToHttp", "addEventDisabled", "openUseCacheSid", "serverIPV6Enable",
                "serverIPV6PreferEnable", "useUbtEmbeddedSource", "openReactExceptionV2", "openTraceObjectParamsFix",
                "useHttpSendError"};
        DispatcherContext config = DispatcherContext.getInstance();
        for (String[] names : new String[][]{on, off}) {
            // Compares array references, so def is true only while the on array is walked.
            boolean def = names == on;
            for (String name : names) {
                Method m = DispatcherContext.class.getMethod(name);
                // The switch name is the assertion message, so a failure names the switch.
                assertEquals(name, def, m.invoke(config));
                // "0" turns an on switch off and "1" turns an off switch on.
                config.updateConfig(name, def ? "0" : "1");
                assertEquals(name, !def, m.invoke(config));
                // Writing null clears the key, and the getter falls back to its default.
                config.updateConfig(name, null);
                assertEquals(name, def, m.invoke(config));
            }
        }
    }
}
