/*
 * Guesses whether the app runs on an emulator from static android.os.Build strings; one matching
 * marker is enough.
 */
package com.ctrip.ubt.mobile.util;

import android.content.Context;
import android.os.Build;

public class EmulatorUtils {

    private EmulatorUtils() {
    }

    /**
     * Judged from the build properties that the stock and common third-party emulators set.
     */
    public static boolean isEmulator(Context context) {
        // String.valueOf turns a null Build field into "null", so the checks below never throw;
        // all comparisons are case-sensitive.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || model.contains("Emulator") || model.contains("Android SDK built for")
                || hardware.equals("goldfish") || hardware.equals("ranchu")
                || String.valueOf(Build.MANUFACTURER).contains("Genymotion");
    }
}
