/*
 * Sets a 600000 ms session expiry and sid 5, and zeroes lastActionTime so the session counts as
 * expired. FillSid is then run over a page view, an action and a trace that already has sid 77.
 * The page view opens sid 6, the action joins it, and the trace keeps 77. A second page view
 * straight after stays on 6.
 */
package com.ctrip.ubt.mobilev2.collect;

import static org.junit.Assert.assertEquals;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserTrace;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Store rule: FillSid gives a page view the session (a new one once expired), others join it, a set sid stays. */
@RunWith(RobolectricTestRunner.class)
public class FillSidTest {

    @Test
    public void pageViewOpensSessionOthersJoinItAndSetSidStays() throws Exception {
        TestApp.server();
        DispatcherContext.getInstance().updateConfig("SESSION_EXPIRY", "600000");
        DispatcherContext.getInstance().updateConfig("UBT_SID", "5");
        // With 0, the gap to now far exceeds 600000 ms, so the session is expired.
        UBTMobileAgent.getInstance().lastActionTime = 0;

        List<Message> filled = FillSid.fillSid(Arrays.asList(pv(),
                msg(new Payload.Builder().action(new UserAction.Builder().action_code("a").build()).build()),
                msg(new Payload.Builder().trace(new UserTrace.Builder().trace_code("t").sid(77L).build()).build())));

        long sid = filled.get(0).getPayload().pv.sid;
        // The expired session moves from 5 to 6.
        assertEquals(6, sid);
        assertEquals(sid, (long) filled.get(1).getPayload().action.sid);
        assertEquals(77L, (long) filled.get(2).getPayload().trace.sid);
        // The first call must have refreshed the session, since a page view right after keeps 6
        // rather than opening 7.
        assertEquals(sid, (long) FillSid.fillSid(Collections.singletonList(pv())).get(0).getPayload().pv.sid);
    }

    private static Message pv() {
        return msg(new Payload.Builder().pv(new PageView.Builder().page("p").build()).build());
    }

    private static Message msg(Payload payload) {
        // Only the payload varies. The other constructor arguments are fixed, with the current
        // time.
        return new Message("m", 0, "1", (short) 4, System.currentTimeMillis(), payload, "");
    }
}
