/*
 * Reads the display density from the resources of the given context.
 */
package com.ctrip.ubt.mobile.util;

import android.content.Context;

public class PxDipUtil {

    private PxDipUtil() {
    }

    /**
     * Screen density (dp to px factor, e.g. 2.0 or 3.0); 0 without a context.
     */
    public static float getDesity(Context context) {
        if (context == null) {
            return 0f;
        }
        // For example, 10 dp at density 3.0 is 30 px.
        return context.getResources().getDisplayMetrics().density;
    }
}
