/*
 * Turns a scanned debug URL into settings: it pushes them into UBTInitiator and ConfigManager,
 * refreshes the check keys on a pool thread, and shows a toast. It is a stateless singleton.
 * processURL does all of its work on the caller's thread except the key fetch.
 */
package com.ctrip.ubt.mobile;

import android.net.Uri;
import android.widget.Toast;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.DebugUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.UBTThreadPool;
import com.ctrip.ubt.mobile.util.debug.CheckKeyManager;
import com.ctrip.ubt.mobilev2.common.ConfigManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Debug settings from a scanned QR code. The URL form is
 * ubtdebug://config?env=uat&server=10.0.2.2:8080&debug=1&IP_LIST=10.0.2.2:8080
 * (every parameter optional, applied in this order):
 * - env: "uat" or "prd", for UBTInitiator.resetUBTSendEnv(true / false);
 * - server: debug server "host:port" for UBTInitiator.setDebugServerIPPort ("" clears it);
 * - debug: "1" turns debug mode on, anything else off;
 * - every other parameter is a config entry for ConfigManager.setConfigForDevTest.
 */
public class UBTQRDebug {

    private static final String LOG_TAG = "UBTMobileAgent-UBTQRDebug";
    private static final String SCHEME = "ubtdebug";
    private static final String HOST = "config";

    private UBTQRDebug() {
    }

    public static UBTQRDebug getInstance() {
        return UBTQRDebugHolder.INSTANCE;
    }

    /**
     * Returns whether the URL is of the form above. Its settings are applied before returning; one
     * that throws is logged and the rest are skipped.
     */
    public boolean processURL(String url) {
        // A null URL becomes an empty Uri whose scheme and host are null. equalsIgnoreCase(null)
        // is false, so the check below returns false instead of throwing.
        Uri uri = Uri.parse(url == null ? "" : url.trim());
        if (!SCHEME.equalsIgnoreCase(uri.getScheme()) || !HOST.equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        try {
            Map<String, String> devConfig = new HashMap<>();
            // For a repeated parameter, getQueryParameter gives the first value, so later copies
            // are ignored.
            for (String name : uri.getQueryParameterNames()) {
                devConfig.put(name, uri.getQueryParameter(name));
            }

            // env first: resetUBTSendEnv changes the debug status, which server and debug then set.
            String env = devConfig.remove("env");
            if (env != null) {
                // Any value other than "prd" counts as true, including unknown ones: env=PRD gives
                // false, while env=uat or env=foo gives true.
                UBTInitiator.getInstance().resetUBTSendEnv(!"prd".equalsIgnoreCase(env));
            }
            String server = devConfig.remove("server");
            if (server != null) {
                UBTInitiator.getInstance().setDebugServerIPPort(server);
            }
            String debug = devConfig.remove("debug");
            if (debug != null) {
                // Only the exact string "1" turns debug on. debug=true or debug=0 both turn it
                // off.
                UBTInitiator.getInstance().setUBTDebugMode("1".equals(debug));
            }
            // Called even when the map is empty. The three known keys have already been removed,
            // so only the extra parameters reach the dev config.
            ConfigManager.getInstance().setConfigForDevTest(devConfig);

            // Fetching the keys runs off the caller's thread, so scanning does not wait on it.
            UBTThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    CheckKeyManager.getInstance().getAllKeys();
                }
            });
            // The toast appears only if the settings above left debug mode on.
            debugModelAlert();
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "processURL exception", e);
        }
        // Returns true even when a setting threw, because the URL itself matched the form.
        return true;
    }

    /**
     * Tells the user by a toast that debug mode is on.
     */
    public void debugModelAlert() {
        if (DebugUtil.isDebugMode()) {
            DebugUtil.showToast(DispatcherContext.getInstance().getContext(),
                    "UBT debug mode is on, server: " + DebugUtil.getTCPDebugIP(), Toast.LENGTH_LONG);
        }
    }

    private static class UBTQRDebugHolder {
        private static final UBTQRDebug INSTANCE = new UBTQRDebug();
    }
}
