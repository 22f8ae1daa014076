/*
 * Appends lines that carry a timestamp and the thread name to a debug log file, only while debug
 * mode is on; the single shared instance serialises the writes so that concurrent callers do not
 * mix their lines.
 */
package com.ctrip.ubt.mobile.util;

/**
 * Debug log of the senders, written through TestLogFile to ubt_log/debug/ubt_debug.log. Outside
 * debug mode addLog returns at once.
 */
public class Debug {

    private static final String LOG_DIR = "debug";
    private static final String LOG_FILE = "ubt_debug.log";

    private Debug() {
    }

    public static Debug getInstance() {
        return DebugHolder.INSTANCE;
    }

    public void addLog(String log) {
        if (!DebugUtil.isDebugMode()) {
            return;
        }
        // One writer at a time, so lines from the two senders do not interleave.
        synchronized (this) {
            // Each line reads "<epoch millis> <thread name>: <log>", so entries from different
            // threads can be told apart and put in order.
            TestLogFile.writeToSDCardFile(LOG_DIR, LOG_FILE, System.currentTimeMillis() + " " + Thread.currentThread().getName() + ": " + log, true);
        }
    }

    private static class DebugHolder {
        private static final Debug INSTANCE = new Debug();
    }
}
