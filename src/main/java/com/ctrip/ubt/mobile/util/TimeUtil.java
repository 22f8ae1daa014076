/*
 * Sleeps the calling thread without letting any exception escape.
 */
package com.ctrip.ubt.mobile.util;

public class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Never throws: the Sender loop ends on any Throwable, so an interrupt or a negative delay is
     * only logged.
     */
    public static void safeSleep(long millis) {
        try {
            // A negative millis value makes Thread.sleep throw IllegalArgumentException, which the
            // catch turns into an immediate return.
            Thread.sleep(millis);
        } catch (Exception e) {
            LogCatUtil.e("UBTMobileAgent-TimeUtil", "safeSleep exception", e);
        }
    }
}
