/*
 * Checks that wrapReactJSException sends React errors as hybrid error records, first with the
 * default handling and then with openReactExceptionV2 set to 1. The send helper checks the shared
 * common fields, and the test compares the data arrays of both versions and of an unparseable
 * stack.
 */
package com.ctrip.ubt.mobile;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** wrapReactJSException, v1 and v2 (openReactExceptionV2, ReactExceptionHandle). */
@RunWith(RobolectricTestRunner.class)
public class UBTMobileAgentReactTest {

    /**
     * Sends one exception and waits for the hybrid record whose data holds the message. Common is
     * expected to hold the page at 0, the vid at 1 and CRN at 9.
     */
    private static JSONArray send(String message, String stack) throws Exception {
        UBTMobileAgent.getInstance().wrapReactJSException(Map.of("message", message, "stack", stack, "type", "fatal", "extra", "x"));
        Hybrid h = TestApp.await(p -> p.hybrid != null && p.hybrid.data.contains(message)).hybrid;
        assertEquals("error", h.type);
        JSONArray c = JSON.parseArray(h.common);
        assertEquals(UBTMobileAgent.getInstance().getVid(), c.getString(1));
        assertEquals("CRN", c.getString(9));
        assertEquals(h.page, c.getString(0));
        return JSON.parseArray(h.data);
    }

    @Test
    public void reactErrorsAreSentByBothVersions() throws Exception {
        TestApp.start();
        String stack = "[{\"methodName\":\"render\",\"file\":\"a.js\",\"lineNumber\":12,\"column\":3},"
                + "{\"methodName\":\"run\",\"file\":\"b.js\",\"lineNumber\":5,\"column\":1}]";
        JSONArray v1 = send("boom_v1", stack);
        DispatcherContext.getInstance().updateConfig("openReactExceptionV2", "1");
        JSONArray v2 = send("boom_v2", stack);
        JSONArray bad = send("boom_bad", "not a stack");

        assertEquals(JSON.parseArray("[\"9\",\"boom_v1\",\"12\",\"a.js\",\"Crn-error\",\"\",0,\"1\",\"0\",\"fatal\",\"3\","
                + "\"render @a.js :12 :3\\r\\nrun @b.js :5 :1\\r\\n\",{\"extra\":\"x\"}]"), v1.fluentSet(6, 0));
        // Once the message and index 6 are aligned, version 2 is expected to produce the same
        // array as version 1.
        v2.set(1, "boom_v1");
        assertEquals(v1, v2.fluentSet(6, 0));
        // With an unparseable stack, line, file, column and stack text are all expected to be
        // empty strings.
        assertEquals("", "" + bad.get(2) + bad.get(3) + bad.get(10) + bad.get(11));
    }
}
