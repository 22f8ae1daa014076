package com.ctrip.ubt.mobile;

import com.ctrip.ubt.testsupport.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    @Test
    public void a() throws Exception {
        TestApp.start();
        UBTMobileAgent.getInstance().sendEvent("trial_a", "t", "c", null);
        assertNotNull(TestApp.await(p -> p.action != null && "trial_a".equals(p.action.action_code)));
    }
    @Test
    public void b() throws Exception {
        TestApp.start();
        UBTMobileAgent.getInstance().sendEvent("trial_b", "t", "c", null);
        assertNotNull(TestApp.await(p -> p.action != null && "trial_b".equals(p.action.action_code)));
    }
}
