/*
 * Small string helpers: formatting with a fixed locale, and mapping null to an empty string.
 */
package com.ctrip.ubt.mobile.util;

import java.util.Locale;

public class StringUtil {

    private StringUtil() {
    }

    /**
     * String.format with Locale.US, so numbers never take the device's digits or separators.
     */
    public static String formatToUSString(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static String formatNullString(String value) {
        // Only null maps to ""; an empty or blank string is returned as it is.
        return value == null ? "" : value;
    }
}
