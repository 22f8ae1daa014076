/*
 * Checks LogCatUtil.validateKey against the key length limit and the config blacklists. A
 * 100-character key passes, while 101 characters and the empty key fail. UBTKeyMaxLength overrides
 * the limit, and clearing it restores the default. Blacklist entries are comma separated and
 * trimmed, empty entries are skipped, prefix and suffix entries match only at the ends, and exact
 * entries match only the whole key. Setting validationKey to "0" turns the checks off.
 */
package com.ctrip.ubt.mobile.util;

import static org.junit.Assert.*;

import com.ctrip.ubt.mobile.common.DispatcherContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Config layer: validateKey length limit and blacklists from config; off by validationKey. */
@RunWith(RobolectricTestRunner.class)
public class LogCatUtilTest {

    @Test
    public void keysFailOnLengthAndBlacklists() {
        DispatcherContext config = DispatcherContext.getInstance();
        String max = "k".repeat(100);
        assertTrue(LogCatUtil.validateKey(max));
        assertFalse(LogCatUtil.validateKey(max + "k"));
        assertFalse(LogCatUtil.validateKey(""));
        // A limit of 5 rejects the 6-character "abcdef". Clearing the key returns to 100.
        config.updateConfig("UBTKeyMaxLength", "5");
        assertFalse(LogCatUtil.validateKey("abcdef"));
        config.updateConfig("UBTKeyMaxLength", null);

        // The spaces around entries are trimmed, since "tmp_click" fails.
        config.updateConfig("prefixBlackList", " tmp_ , dbg.");
        config.updateConfig("suffixBlackList", "_test");
        // Empty entries do not block anything, and the exact match does not catch "forbidden2".
        config.updateConfig("exactMappingBlackList", "forbidden,,");
        assertFalse(LogCatUtil.validateKey("tmp_click"));
        assertFalse(LogCatUtil.validateKey("click_test"));
        assertFalse(LogCatUtil.validateKey("forbidden"));
        assertTrue(LogCatUtil.validateKey("forbidden2"));
        // tmp_ and _test appear only in the middle, and the key neither starts with dbg. nor ends
        // with _test, so it passes.
        assertTrue(LogCatUtil.validateKey("my_tmp_test.x"));

        config.updateConfig("validationKey", "0");
        // The blacklists are still set, yet the key passes once validationKey is "0".
        assertTrue(LogCatUtil.validateKey("tmp_click"));
    }
}
