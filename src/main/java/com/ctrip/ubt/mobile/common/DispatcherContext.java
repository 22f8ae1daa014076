/*
 * Central singleton for the application Context and the SDK's key/value config. initUBTContext
 * must run once with a Context before anything is persisted. Until then, updateConfig only fills
 * the in-memory map, and initUBTContext lays those early values over what loadConfig reads back
 * from the database. The typed getters parse the in-memory strings through NumberUtil or the
 * switch rules and fall back to coded defaults. Type-keyed lookups build their keys from a prefix
 * plus the type name. Loads and writes are synchronized on the instance, while reads go straight
 * to the ConcurrentHashMap.
 */
package com.ctrip.ubt.mobile.common;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.service.DiscardKeyService;
import com.ctrip.ubt.mobile.service.ServerIPConfig;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NumberUtil;
import com.ctrip.ubt.mobilev2.store.DBManagerHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the application Context and the SDK config. The config is a String key/value store kept in
 * memory and written through to the table ubt_config of UBTMSG.db, so values survive a restart and
 * DBManager.getConfigLong reads what updateConfig wrote. Reads come from memory and are safe from
 * any thread. The getters return the default when a key is missing, empty or unparseable.
 */
public class DispatcherContext {
    private static final String LOG_TAG = "UBTMobileAgent-DispatcherContext";

    /*
     * Config keys read here and their defaults. Every switch reads the config key named like its
     * method: "1"/"true" turns it on, "0"/"false" off.
     */
    private static final Map<String, Boolean> SWITCH_DEFAULTS = new HashMap<>();
    private static final String KEY_BILL_INTERVAL_MIN = "billIntervalMin";
    private static final int DEF_BILL_INTERVAL_MIN = 5;
    private static final String KEY_UBT_KEY_MAX_LENGTH = "UBTKeyMaxLength";
    private static final int DEF_UBT_KEY_MAX_LENGTH = 100;
    /** Comma-separated lists; unset means no blacklist. */
    private static final String KEY_PREFIX_BLACK_LIST = "prefixBlackList";
    private static final String KEY_SUFFIX_BLACK_LIST = "suffixBlackList";
    private static final String KEY_EXACT_BLACK_LIST = "exactMappingBlackList";
    /** Followed by the type name, e.g. "PRIORITY_m_pv" and "TTL_m_pv" (ms). */
    private static final String KEY_PRIORITY_PREFIX = "PRIORITY_";
    private static final String KEY_TTL_PREFIX = "TTL_";
    /**
     * 7 days: 7 * 24 * 60 * 60 * 1000 = 604800000 ms.
     */
    private static final long DEF_TTL = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Only the one-argument getPriorByType consults this map, and a stored PRIORITY_ key still
     * wins over it.
     */
    private static final Map<String, Short> DEFAULT_PRIORITIES = new HashMap<>();
    /** For a type missing from DEFAULT_PRIORITIES. */
    private static final short DEF_PRIORITY = 3;
    /**
     * Stored as a decimal string and incremented by saveMainBootCount.
     */
    private static final String KEY_MAIN_BOOT_COUNT = "UBT_MAIN_BOOT_COUNT";
    /** 1..100, made once per device; 0 means not made yet. */
    private static final String KEY_UBT_RANDOM = "UBT_RANDOM";

    static {
        SWITCH_DEFAULTS.put("openBill", true);
        SWITCH_DEFAULTS.put("useHttpPost", true);
        SWITCH_DEFAULTS.put("openResponseParse", true);
        SWITCH_DEFAULTS.put("useTCPRefactoring", true);
        SWITCH_DEFAULTS.put("openDBOptimize", true);
        SWITCH_DEFAULTS.put("openRetryIntervalResize", true);
        SWITCH_DEFAULTS.put("openDiscardKeys", true);
        SWITCH_DEFAULTS.put("validationKey", true);
        SWITCH_DEFAULTS.put("useDirectSendData", true);
        SWITCH_DEFAULTS.put("ipManagerV2", true);
        SWITCH_DEFAULTS.put("openLogSendStatus", true);
        SWITCH_DEFAULTS.put("openHybridV2", true);
        // From here on, the switches default to off.
        SWITCH_DEFAULTS.put("switchTcpToHttp", false);
        SWITCH_DEFAULTS.put("addEventDisabled", false);
        SWITCH_DEFAULTS.put("openUseCacheSid", false);
        SWITCH_DEFAULTS.put("serverIPV6Enable", false);
        SWITCH_DEFAULTS.put("serverIPV6PreferEnable", false);
        SWITCH_DEFAULTS.put("useUbtEmbeddedSource", false);
        SWITCH_DEFAULTS.put("openReactExceptionV2", false);
        SWITCH_DEFAULTS.put("openTraceObjectParamsFix", false);
        SWITCH_DEFAULTS.put("useHttpSendError", false);

        // the defaults the callers pass; 99 is the realtime queue
        DEFAULT_PRIORITIES.put("m_pv", (short) 10);
        DEFAULT_PRIORITIES.put("m_action", (short) 4);
        DEFAULT_PRIORITIES.put("m_metric", (short) 3);
        DEFAULT_PRIORITIES.put("m_trace", (short) 6);
        // Monitors therefore go to the realtime queue unless PRIORITY_m_monitor overrides it.
        DEFAULT_PRIORITIES.put("m_monitor", (short) 99);
        DEFAULT_PRIORITIES.put("m_hybrid", (short) 4);
        DEFAULT_PRIORITIES.put("m_malfunction", (short) 4);
        DEFAULT_PRIORITIES.put("m_exposure", (short) 3);
    }

    /**
     * Holds only non-null Strings. A cleared key holds "", which every getter treats as unset.
     */
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private volatile Context context;
    /**
     * Set to true at the end of initUBTContext even if loading threw, so it records that init ran,
     * not that it succeeded.
     */
    private volatile boolean initComplete = false;

    private static class DispatcherContextHolder {
        private static final DispatcherContext INSTANCE = new DispatcherContext();
    }

    public static DispatcherContext getInstance() {
        return DispatcherContextHolder.INSTANCE;
    }

    private DispatcherContext() {
    }

    /**
     * Keeps the application Context and loads the stored config. Only the first non-null Context
     * counts. Values set before it (kept in memory only) win over the stored ones and are stored now.
     */
    public synchronized void initUBTContext(Context ctx) {
        // The check runs under the lock, so two racing calls cannot both load, and every call
        // after the first does nothing.
        if (ctx == null || context != null) {
            return;
        }
        try {
            // Keeping the application Context stops the singleton from holding an Activity that
            // was passed in.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            // The snapshot is taken before loadConfig, because loadConfig overwrites keys of the
            // same name with stored values. Applying early afterwards restores the caller's values
            // and, now that context is set, writes them to the database. Example: early openBill=0
            // and stored openBill=1 end as 0 both in memory and in the database.
            Map<String, String> early = new HashMap<>(configs);
            loadConfig();
            updateConfig(early);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "initUBTContext exception", e);
        }
        initComplete = true;
    }

    public Context getContext() {
        return context;
    }

    public boolean contextInitHasComplete() {
        return initComplete;
    }

    /**
     * Reloads the stored config and starts the server IP list and discard key requests, which act
     * only in PRD. The argument is not used; callers pass "".
     */
    public void startLoadConfig(String s) {
        // Stored keys are laid over memory. A key that exists only in memory keeps its value.
        loadConfig();
        // A failure of the remote requests is logged so that it does not reach the caller.
        try {
            ServerIPConfig.getInstance().loadServerIPConfig();
            DiscardKeyService.getInstance().sendDiscardKeyService();
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "startLoadConfig exception", e);
        }
    }

    private synchronized void loadConfig() {
        // Before initUBTContext there is no database to read, so the in-memory map stays as it is.
        if (context == null) {
            return;
        }
        try {
            DBManagerHelper helper = DBManagerHelper.getInstance();
            // queryAllConfig does not open the database itself; the keyed read does.
            helper.queryConfigByKey(KEY_UBT_RANDOM, null);
            for (Map.Entry<String, String> entry : helper.queryAllConfig().entrySet()) {
                // Null column values are skipped, because ConcurrentHashMap rejects null values.
                if (entry.getValue() != null) {
                    configs.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "loadConfig exception", e);
        }
    }

    private String getValue(String key) {
        // ConcurrentHashMap.get throws on a null key, hence the guard.
        return key == null ? null : configs.get(key);
    }

    public int getConfigInt(String key, int def) {
        return NumberUtil.filterInt(getValue(key), def);
    }

    public long getConfigLong(String key, long def) {
        return NumberUtil.filterLong(getValue(key), def);
    }

    public String getConfigString(String key, String def) {
        String value = getValue(key);
        // Only null or "" fall back to def. A string of spaces is returned unchanged.
        return TextUtils.isEmpty(value) ? def : value;
    }

    /**
     * null is stored as "", which resets the key to the getters' default. Before there is a
     * Context the value is kept in memory only.
     */
    public synchronized void updateConfig(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        String v = value == null ? "" : value;
        configs.put(key, v);
        if (context != null) {
            // The database write happens under the same lock as the map write, so concurrent
            // updates reach ubt_config in the same order as the map.
            DBManagerHelper.getInstance().updateConfig(key, v);
        }
    }

    /**
     * Holding the lock across the loop keeps a batch from interleaving with other writers. Entries
     * with an empty key are skipped without stopping the rest.
     */
    public synchronized void updateConfig(Map<String, String> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            updateConfig(entry.getKey(), entry.getValue());
        }
    }

    public Map<String, String> getAllConfig() {
        // Returns a copy, so callers can iterate or edit it without touching the live config.
        return new HashMap<>(configs);
    }

    public short getPriorByType(String type, short def) {
        if (type == null) {
            return def;
        }
        // For example, type "m_pv" reads the key "PRIORITY_m_pv". A missing or unparseable value
        // gives def.
        return NumberUtil.filterShort(getValue(KEY_PRIORITY_PREFIX + type), def);
    }

    public short getPriorByType(String type) {
        // An unknown type falls back to DEF_PRIORITY 3. A null type looks up null in the HashMap,
        // gets 3, and the two-argument method then returns 3 directly.
        Short def = DEFAULT_PRIORITIES.get(type);
        return getPriorByType(type, def != null ? def : DEF_PRIORITY);
    }

    /**
     * In ms; the expire time of a message is its offer time plus this.
     */
    public long getTTLByType(String type) {
        // For example, TTL_m_pv=3600000 gives one hour, and an unset key gives the 7-day default.
        return type == null ? DEF_TTL : getConfigLong(KEY_TTL_PREFIX + type, DEF_TTL);
    }

    public int getUBTKeyMaxLength() {
        return getConfigInt(KEY_UBT_KEY_MAX_LENGTH, DEF_UBT_KEY_MAX_LENGTH);
    }

    public List<String> getPrefixBlackList() {
        return getList(KEY_PREFIX_BLACK_LIST);
    }

    public List<String> getSuffixBlackList() {
        return getList(KEY_SUFFIX_BLACK_LIST);
    }

    public List<String> getExactMappingBlackList() {
        return getList(KEY_EXACT_BLACK_LIST);
    }

    private List<String> getList(String key) {
        String value = getValue(key);
        // The whole value is trimmed, then split on commas with their surrounding whitespace: " a
        // , b,c " gives [a, b, c]. The result is null, not an empty list, when the key is unset,
        // and the list is fixed-size.
        return TextUtils.isEmpty(value) ? null : Arrays.asList(value.trim().split("\\s*,\\s*"));
    }

    private boolean isOn(String key) {
        String value = getValue(key);
        // "1", "true" and "TRUE" turn a switch on. Values such as "yes" or "2" match neither test
        // and fall through to the default.
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        // The default is unboxed, so every key passed to isOn must be listed in SWITCH_DEFAULTS.
        return SWITCH_DEFAULTS.get(key);
    }

    public boolean openBill() {
        return isOn("openBill");
    }

    /**
     * Minutes between bill uploads.
     */
    public int billIntervalMin() {
        // For example, billIntervalMin=10 gives 10 minutes, and an unset key gives 5.
        return getConfigInt(KEY_BILL_INTERVAL_MIN, DEF_BILL_INTERVAL_MIN);
    }

    public boolean useHttpPost() {
        return isOn("useHttpPost");
    }

    public boolean openResponseParse() {
        return isOn("openResponseParse");
    }

    public boolean useTCPRefactoring() {
        return isOn("useTCPRefactoring");
    }

    public boolean openDBOptimize() {
        return isOn("openDBOptimize");
    }

    public boolean openRetryIntervalResize() {
        return isOn("openRetryIntervalResize");
    }

    public boolean openDiscardKeys() {
        return isOn("openDiscardKeys");
    }

    public boolean validationKey() {
        return isOn("validationKey");
    }

    public boolean useDirectSendData() {
        return isOn("useDirectSendData");
    }

    public Boolean ipManagerV2() {
        // The return type is boxed, but the value is never null, because isOn returns a primitive.
        return isOn("ipManagerV2");
    }

    public boolean openLogSendStatus() {
        return isOn("openLogSendStatus");
    }

    public boolean openHybridV2() {
        return isOn("openHybridV2");
    }

    public boolean switchTcpToHttp() {
        return isOn("switchTcpToHttp");
    }

    /**
     * Kill switch: while on, every event is dropped.
     */
    public boolean addEventDisabled() {
        return isOn("addEventDisabled");
    }

    public boolean openUseCacheSid() {
        return isOn("openUseCacheSid");
    }

    public boolean serverIPV6Enable() {
        return isOn("serverIPV6Enable");
    }

    public boolean serverIPV6PreferEnable() {
        return isOn("serverIPV6PreferEnable");
    }

    public boolean useUbtEmbeddedSource() {
        return isOn("useUbtEmbeddedSource");
    }

    public boolean openReactExceptionV2() {
        return isOn("openReactExceptionV2");
    }

    public boolean openTraceObjectParamsFix() {
        return isOn("openTraceObjectParamsFix");
    }

    public boolean useHttpSendError() {
        return isOn("useHttpSendError");
    }

    /**
     * Counts the boots of the main process.
     */
    public synchronized void saveMainBootCount() {
        // The read and the write sit in one synchronized method, so two racing calls cannot both
        // read the same count. A stored "4" becomes "5", and an unset key starts at 1.
        updateConfig(KEY_MAIN_BOOT_COUNT, String.valueOf(getConfigLong(KEY_MAIN_BOOT_COUNT, 0) + 1));
    }

    /**
     * Makes the per-device random number (1..100) once; later calls keep it.
     */
    public synchronized void genUBTRandom() {
        // Also regenerates when the stored value is 0 or negative. nextInt(100) gives 0..99, so
        // adding 1 gives 1..100. Any positive stored value is kept as it is.
        if (getConfigInt(KEY_UBT_RANDOM, 0) <= 0) {
            updateConfig(KEY_UBT_RANDOM, String.valueOf(new Random().nextInt(100) + 1));
        }
    }
}
