/*
 * Static facade over the DispatcherContext config. Each method forwards to one call on
 * DispatcherContext.getInstance() and ignores its Context argument. getSettings and updateSettings
 * handle single keys, addInfoToSettings writes many pairs in one call, and getSettingsLongValue
 * reads a key as a long.
 */
package com.ctrip.ubt.mobile.service;

import android.content.Context;

import com.ctrip.ubt.mobile.common.DispatcherContext;

import java.util.Map;

/**
 * Persistent String settings. They live in the DispatcherContext config (table ubt_config), so a
 * value written here is read back at once through DispatcherContext.getConfigString and the other
 * way round. The Context is not needed for that and may be null.
 */
public class ConfigService {

    private ConfigService() {
    }

    public static String getSettings(Context context, String key, String def) {
        return DispatcherContext.getInstance().getConfigString(key, def);
    }

    public static void updateSettings(Context context, String key, String value) {
        DispatcherContext.getInstance().updateConfig(key, value);
    }

    public static void addInfoToSettings(Context context, Map<String, String> settings) {
        DispatcherContext.getInstance().updateConfig(settings);
    }

    public static long getSettingsLongValue(Context context, String key, long def) {
        return DispatcherContext.getInstance().getConfigLong(key, def);
    }
}
