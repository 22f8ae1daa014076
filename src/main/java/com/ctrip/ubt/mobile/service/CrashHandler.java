/*
 * Singleton handler that init installs as the process default. It keeps the handler found at
 * install time and forwards every crash to it after reporting. The crash flag held by UBTInitiator
 * lets only the first uncaught exception send the metric and the malfunction. The stored context
 * is used to find the page that was current at crash time. init must run before a crash for
 * anything to be reported.
 */
package com.ctrip.ubt.mobile.service;

import android.content.Context;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.MalfunctionType;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Records an uncaught exception as the metric "o_crash_happened" and a malfunction carrying the
 * stack, then hands it to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "UBTMobileAgent-CrashHandler";

    /**
     * Null when no default handler existed before init; in that case nothing is chained.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    private boolean installed = false;
    private Context context;

    private static class CrashHandlerHolder {
        private static final CrashHandler INSTANCE = new CrashHandler();
    }

    public static CrashHandler getInstance() {
        return CrashHandlerHolder.INSTANCE;
    }

    private CrashHandler() {
    }

    /**
     * Only the first call installs, so the handler never becomes its own previous handler. The
     * context may be null.
     */
    public synchronized void init(Context context) {
        // The context is updated on every call, even after installation, so the page lookup uses
        // the latest one.
        this.context = context;
        if (installed) {
            return;
        }
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        installed = true;
    }

    /**
     * Reports once per process (the crash flag), then always chains. The reports are only queued,
     * so they survive only if the process lives until the collector stores them.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            if (!UBTInitiator.getInstance().getCrashFlag()) {
                // The flag is set before reporting. An exception thrown while reporting is caught
                // below and still counts as the one report, so later crashes send nothing.
                UBTInitiator.getInstance().setCrashFlag(true);
                Map<String, Object> tags = new HashMap<>();
                tags.put("thread", thread.getName());
                tags.put("exception", ex.getClass().getName());
                UBTMobileAgent.getInstance().sendMetric("o_crash_happened", 1, tags);
                // The page is looked up by the crash time. The context is null if init received
                // null.
                String page = UBTMobileAgent.getInstance().getLatestPageIdByTs(context, System.currentTimeMillis());
                // The Error ordinal supplies the malfunction type id. String.valueOf turns a null
                // message into the text "null".
                UBTMobileAgent.getInstance().sendMalfunction(MalfunctionType.Error.ordinal(), "o_crash_happened",
                        String.valueOf(ex.getMessage()), SystemUtil.getStackTrace(ex), page, 1, tags);
            }
        } catch (Throwable e) {
            // A reporting failure is only logged, so the chaining below still runs.
            LogCatUtil.e(LOG_TAG, "uncaughtException report failed", e);
        }
        // Runs whether or not a report was sent, so the previous handler sees every crash.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
