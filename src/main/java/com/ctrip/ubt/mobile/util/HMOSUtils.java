/*
 * Detects HarmonyOS at runtime through reflection, so the SDK needs no compile-time link to the
 * vendor class.
 */
package com.ctrip.ubt.mobile.util;

import android.content.Context;

import java.lang.reflect.Method;

public class HMOSUtils {

    private HMOSUtils() {
    }

    /**
     * HarmonyOS devices carry com.huawei.system.BuildEx, whose getOsBrand() answers "harmony".
     * Anywhere else the class is missing and the answer is false.
     */
    public static boolean isHMOS(Context context) {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Method getOsBrand = buildEx.getMethod("getOsBrand");
            return "harmony".equalsIgnoreCase(String.valueOf(getOsBrand.invoke(buildEx)));
        } catch (Throwable e) {
            return false;
        }
    }
}
