/*
 * Checks that blocking UBT before init leaves no identity behind: no app id, an empty vid, and no
 * UBT_UUID row in the config table.
 */
package com.ctrip.ubt.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ctrip.ubt.mobilev2.store.DBManagerHelper;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** setNeedBlockUBT(true) before init stops the start before a vid exists. */
@RunWith(RobolectricTestRunner.class)
public class AgentBlockTest {
    @Test
    public void blockedInitMakesNoVid() throws Exception {
        TestApp.server();
        Application app = RuntimeEnvironment.getApplication();
        UBTMobileAgent agent = UBTMobileAgent.getInstance();
        // Set before init, since init is the step the block is meant to stop.
        agent.setNeedBlockUBT(true, app);
        agent.init(app, "5001", "t1", true, Environment.UAT);
        assertNull(agent.getAppID());
        assertEquals("", agent.getVid());
        assertNull(DBManagerHelper.getInstance().queryConfigByKey("UBT_UUID", null));
    }
}
