/*
 * Debug-mode helpers. The switch and the debug server address live in UBTInitiator and are only
 * read or written through it here. Debug feedback is shown as toasts posted to the main thread, so
 * showPageId and showToast can be called from any thread.
 */
package com.ctrip.ubt.mobile.util;

import android.content.Context;
import android.widget.Toast;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.common.DispatcherContext;

public class DebugUtil {

    private static final String LOG_TAG = "UBTMobileAgent-DebugUtil";

    private DebugUtil() {
    }

    /**
     * Debug mode is the config entry UBTDEBUG ("1" on), kept by UBTInitiator.
     */
    public static boolean isDebugMode() {
        return UBTInitiator.getInstance().getUBTDebugMode();
    }

    public static void setUBTDebugStatus(boolean debugStatus) {
        UBTInitiator.getInstance().setUBTDebugMode(debugStatus);
    }

    /**
     * The debug server "host:port"; "" outside debug mode or when none is set.
     */
    public static String getTCPDebugIP() {
        return UBTInitiator.getInstance().getDebugServerIPPort();
    }

    /**
     * Whether the device is on the company's IPv6 test WiFi. Nothing in the SDK names that
     * network, so it cannot be recognised and the answer is always false: the IPv6 test path is
     * off, and test sends go where IP_LIST or the debug server point.
     */
    public static boolean isCtripIpV6Wifi() {
        return false;
    }

    public static void showPageId(String pageId) {
        // Debug mode is checked on every call, so turning it off stops the toasts at once; with no
        // context from DispatcherContext, showToast does nothing.
        if (isDebugMode()) {
            showToast(DispatcherContext.getInstance().getContext(), "pageId: " + pageId, Toast.LENGTH_SHORT);
        }
    }

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). Shown on the main thread;
     * nothing happens without a context.
     */
    public static void showToast(final Context context, final String message, final int duration) {
        // Returning before the post keeps a null context off the main thread's queue entirely.
        if (context == null) {
            return;
        }
        UBTThreadPool.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(context, message, duration).show();
                } catch (Exception e) {
                    // Any failure from Toast is logged under this class's tag and not rethrown, so
                    // the posted task always ends normally.
                    LogCatUtil.e(LOG_TAG, "showToast exception", e);
                }
            }
        });
    }
}
