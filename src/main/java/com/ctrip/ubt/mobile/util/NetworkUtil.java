/*
 * Answers whether the device's active network is connected, by asking ConnectivityManager.
 */
package com.ctrip.ubt.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * False without a context, without a connected active network, or when the check throws
     * (for example a missing ACCESS_NETWORK_STATE permission).
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getSystemService may return null, and having no active network gives a null
            // NetworkInfo; both cases end as false.
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // isConnected is required, not just the presence of a network, so a network that is
            // still connecting counts as offline.
            return info != null && info.isConnected();
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent-NetworkUtil", "isNetworkConnected exception", e);
        }
        return false;
    }
}
