/*
 * Static readers of device, network and app facts. createReqUserAgentString and getSystemInfo
 * combine Build fields, SystemUtil values and the agent's SDK version. getAppVer caches the
 * versionName in a volatile static and retries on each call until the DispatcherContext context
 * yields a non-empty value. getNetType maps the active connection to a label, getProxy reads JVM
 * system properties, and getProcessName delegates to SystemUtil. appVer is the only state.
 */
package com.ctrip.ubt.mobile.metric;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.RomUtils;
import com.ctrip.ubt.mobile.util.StringUtil;
import com.ctrip.ubt.mobile.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Device, network and app facts for the agent meta and the HTTP User-Agent. Every method accepts a
 * null context and never throws.
 */
public class SystemInfoMetric {

    private static final String LOG_TAG = "UBTMobileAgent-SystemInfoMetric";

    /**
     * The app's versionName, read once; stays "" while no context is registered.
     */
    private static volatile String appVer = "";

    private SystemInfoMetric() {
    }

    /**
     * For example "com.example.app/1.2 (Linux; Android 9; Pixel Build/PQ1A) UBT/3.9.6.3".
     */
    public static String createReqUserAgentString(Context context) {
        String packageName = (context == null) ? "" : context.getPackageName();
        // A null context leaves the package part empty, so the string starts with "/" followed by
        // the app version.
        return StringUtil.formatToUSString("%s/%s (Linux; Android %s; %s Build/%s) UBT/%s", packageName, getAppVer(),
                Build.VERSION.RELEASE, Build.MODEL, Build.ID, UBTMobileAgent.getInstance().getSdkVersion());
    }

    /**
     * "WIFI", "2G", "3G", "4G", "5G", "NONE" when nothing is connected, or "UNKNOWN" (no context,
     * no permission, or another transport).
     */
    public static String getNetType(Context context) {
        try {
            // No context and no connectivity service both give UNKNOWN. Without the network-state
            // permission, getActiveNetworkInfo throws a SecurityException, which the catch turns
            // into UNKNOWN.
            ConnectivityManager cm = (context == null) ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "UNKNOWN";
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that exists but is not connected, such as one still connecting, counts as
            // NONE.
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            // Ethernet, Bluetooth, VPN and any other non-mobile transport report UNKNOWN.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "UNKNOWN";
            }
            // The subtype picks the generation. Every subtype not listed, including
            // NETWORK_TYPE_UNKNOWN and the HSPA variants, falls to default and reports 3G.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                default:
                    return "3G";
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "getNetType exception", e);
        }
        return "UNKNOWN";
    }

    /**
     * The HTTP proxy the system hands to this process as "host:port", or "" when there is none.
     */
    public static String getProxy(Context context) {
        // Reads only the JVM system properties; the context argument is not used.
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        // A missing port defaults to "80", so host h with no port set gives "h:80".
        return host + ":" + System.getProperty("http.proxyPort", "80");
    }

    /**
     * Merged into the agent meta. The location is added only with a location permission and a
     * last known fix.
     */
    public static Map<String, String> getSystemInfo(Context context) {
        Map<String, String> info = new HashMap<>();
        info.put("appver", getAppVer());
        info.put("sysname", SystemUtil.getSystemName());
        info.put("osver", SystemUtil.getSystemVersion());
        info.put("model", Build.MODEL);
        info.put("brand", Build.BRAND);
        info.put("sdkver", UBTMobileAgent.getInstance().getSdkVersion());
        // Without a context the map holds only the six entries above; rom and location need a
        // context.
        if (context == null) {
            return info;
        }
        try {
            info.put("rom", RomUtils.getRomTypeString(context));
            // Either permission is enough. With neither granted, the location step is skipped and
            // no lat or lng is added.
            if (SystemUtil.checkHasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || SystemUtil.checkHasPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Location location = SystemUtil.getGPSLocation(context);
                if (location != null) {
                    info.put("lat", String.valueOf(location.getLatitude()));
                    info.put("lng", String.valueOf(location.getLongitude()));
                }
            }
        } catch (Throwable e) {
            // A failure in the ROM or location step keeps the entries already added, and the map
            // is still returned.
            LogCatUtil.e(LOG_TAG, "getSystemInfo exception", e);
        }
        return info;
    }

    public static String getProcessName() {
        return SystemUtil.getCurrentProcessName();
    }

    public static String getAppVer() {
        // The check is for empty rather than null. The field starts as "" and is set only on
        // success, so every call made without a context, or after a failed lookup, tries again.
        if (TextUtils.isEmpty(appVer)) {
            Context context = DispatcherContext.getInstance().getContext();
            try {
                if (context != null) {
                    // Two threads may both look the value up at once. They write the same value,
                    // and volatile makes the write visible to other threads.
                    appVer = StringUtil.formatNullString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                }
            } catch (Throwable e) {
                LogCatUtil.e(LOG_TAG, "getAppVer exception", e);
            }
        }
        return appVer;
    }
}
