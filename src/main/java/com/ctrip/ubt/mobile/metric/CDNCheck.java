/*
 * Lazily created singleton whose only work is domainLookup. It resolves a host with
 * InetAddress.getAllByName and packs the addresses into a string map. Every failure, including an
 * unknown host, is caught and reported as status fail, so callers always get a map and never an
 * exception.
 */
package com.ctrip.ubt.mobile.metric;

import android.text.TextUtils;

import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DNS lookup for the hybrid bridge (trackJSLog "domain_lookup").
 */
public class CDNCheck {

    private static final String LOG_TAG = "UBTMobileAgent-CDNCheck";

    /**
     * The holder class delays creating the instance until getInstance first runs, and class
     * initialization runs only once even with concurrent callers.
     */
    private static class CDNCheckHolder {
        private static final CDNCheck INSTANCE = new CDNCheck();
    }

    public static CDNCheck getInstance() {
        return CDNCheckHolder.INSTANCE;
    }

    private CDNCheck() {
    }

    /**
     * Blocks while the host resolves. Success gives {"status":"success","ips":"a1,a2"}; a failed
     * lookup gives {"status":"fail"}; an empty host gives an empty map, which the caller reports
     * as a failure.
     */
    public Map<String, String> domainLookup(String host) {
        Map<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(host)) {
            return result;
        }
        try {
            List<String> ips = new ArrayList<>();
            // Each address is added as its literal text. Two records give two entries joined by a
            // single comma with no spaces.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                ips.add(address.getHostAddress());
            }
            result.put("status", "success");
            result.put("ips", TextUtils.join(",", ips));
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "domainLookup " + host + " exception", e);
            result.put("status", "fail");
        }
        return result;
    }
}
