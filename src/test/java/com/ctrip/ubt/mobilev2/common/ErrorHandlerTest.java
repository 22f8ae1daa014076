/*
 * Logs three errors with equal target and message but different or no exceptions. One sendErrors
 * call then yields one sdk_error_normal malfunction with repeated 3. A further log and send yields
 * repeated 1, so counts start over after each send. Two fatal errors of one kind sent from a
 * worker thread produce exactly one sdk_error_fatal malfunction.
 */
package com.ctrip.ubt.mobilev2.common;

import static org.junit.Assert.*;

import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.testsupport.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;
import java.util.function.Predicate;

/** SDK errors counted by value and sent as malfunctions; a fatal kind sent once. */
@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

    @Test
    public void equalErrorsAreCountedAndSentAsOneMalfunction() throws Exception {
        TestApp.start();
        ErrorHandler handler = ErrorHandler.getInstance();
        // The causes differ, yet the three errors are counted together, so the exception does not
        // take part in equality.
        handler.logError(new Error("$.t6", "t6 normal", new RuntimeException("a")));
        handler.logError(new Error("$.t6", "t6 normal", new IllegalStateException("b")));
        handler.logError(new Error("$.t6", "t6 normal"));
        handler.sendErrors();
        Payload p = TestApp.await(malfunction("t6 normal", 3));
        assertNotNull(p);
        assertEquals("sdk_error_normal", p.malfunction.category);
        assertEquals("$.t6", p.malfunction.target);

        handler.logError(new Error("$.t6", "t6 normal"));
        handler.sendErrors();
        assertNotNull(TestApp.await(malfunction("t6 normal", 1)));
    }

    @Test
    public void fatalErrorIsSentDirectlyOncePerKind() throws Exception {
        TestApp.start();
        // Runs off the test thread. get() waits for both calls and rethrows any exception.
        Executors.newSingleThreadExecutor().submit(() -> {
            ErrorHandler.getInstance().sendFatalErrors(new Error("$.t6", "t6 fatal", new RuntimeException()));
            ErrorHandler.getInstance().sendFatalErrors(new Error("$.t6", "t6 fatal"));
        }).get();
        Payload p = TestApp.await(malfunction("t6 fatal", 1));
        assertNotNull(p);
        assertEquals("sdk_error_fatal", p.malfunction.category);
        // Among all recorded payloads, only one carries this fatal malfunction.
        assertEquals(1, TestApp.server().payloads().stream().filter(malfunction("t6 fatal", 1)).count());
    }

    private static Predicate<Payload> malfunction(String message, int repeated) {
        // Integer.equals means a null repeated field never matches.
        return p -> p.malfunction != null && message.equals(p.malfunction.message)
                && Integer.valueOf(repeated).equals(p.malfunction.repeated);
    }
}
