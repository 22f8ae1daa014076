/*
 * Stores a last action time of 1000 before start, then waits for the sdk_app_load_time metric. It
 * checks that last_action_ts is 1000 and that since_last_action equals ubt_start_ts minus 1000. It
 * then checks that one persisted vid is seen everywhere: in the payload's agent map as
 * persist_vid, through UBTBusinessManager, and as the return of updateVidToPersist.
 */
package com.ctrip.ubt.mobile.metric;

import static org.junit.Assert.assertEquals;

import com.ctrip.ubt.mobile.UBTBusinessManager;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.TypeConvertUtil;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The launch metric sdk_app_load_time (gap to the last session) and the persisted vid. */
@RunWith(RobolectricTestRunner.class)
public class LoadTimeMetricTest {
    @Test
    public void launchMetricAndPersistedVid() throws Exception {
        TestApp.server();
        // Written before TestApp.start(), so the launch metric reads it as the previous session's
        // last action.
        DispatcherContext.getInstance().updateConfig("UBT_LAST_ACTIONTIME", "1000");
        TestApp.start();
        Payload m = TestApp.await(p -> p.metric != null && "sdk_app_load_time".equals(p.metric.metric_name));
        Map<String, String> tags = TypeConvertUtil.mapFieldEntryToMap(m.metric.tags);
        assertEquals("1000", tags.get("last_action_ts"));
        // For example, a ubt_start_ts of 5000 must give a since_last_action of 4000.
        assertEquals(String.valueOf(Long.parseLong(tags.get("ubt_start_ts")) - 1000), tags.get("since_last_action"));
        String vid = UBTMobileAgent.getInstance().getVid();
        assertEquals(vid, TypeConvertUtil.mapFieldEntryToMap(m.payload_meta.agent).get("persist_vid"));
        assertEquals(vid, UBTBusinessManager.getInstance().getUBTPersistVid());
        // With a vid already persisted, the argument "OTHER" is not taken, and the kept vid is
        // returned.
        assertEquals(vid, LoadTimeMetric.getInstance().updateVidToPersist("OTHER"));
    }
}
