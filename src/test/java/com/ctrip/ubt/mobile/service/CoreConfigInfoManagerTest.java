/*
 * Stores pvid 17, then offers "x", and checks that getPVID returns 17 both from the singleton and
 * from a fresh instance made through the private constructor, so the value comes from the store
 * and not from memory.
 */
package com.ctrip.ubt.mobile.service;

import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.common.DispatcherContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

/** Config layer: the latest pvid is kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class CoreConfigInfoManagerTest {

    @Test
    public void pvidIsKeptAcrossRestart() throws Exception {
        // Initializing the context first gives the manager its config store.
        DispatcherContext.getInstance().initUBTContext(RuntimeEnvironment.getApplication());
        CoreConfigInfoManager manager = CoreConfigInfoManager.getInstance();
        manager.updatePVID("17");
        // "x" is not a number. The assertion shows it does not replace 17.
        manager.updatePVID("x");
        assertEquals(17, manager.getPVID(0));

        Constructor<CoreConfigInfoManager> c = CoreConfigInfoManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        assertEquals(17, c.newInstance().getPVID(0));
    }
}
