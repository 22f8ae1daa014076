/*
 * Identifies the device's Android ROM family by probing system properties through the getprop
 * tool, with a Harmony check ahead of the rest. The first check() call runs the probe once and
 * caches one name in the static romName. Every later check() only compares against that name, and
 * getRomTypeString chains those checks into a label.
 */
package com.ctrip.ubt.mobile.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RomUtils {
    private static final String tag = "UBTMobileAgent-RomUtils";


    public static final String ROM_MIUI = "MIUI";
    public static final String ROM_EMUI = "EMUI";
    public static final String HARMONY = "Harmony";
    public static final String ROM_OPPO = "OPPO";
    public static final String ROM_VIVO = "VIVO";
    public static final String ROM_FLYME = "FLYME";
    public static final String ROM_GOOGLE = "GOOGLE";
    public static final String ROM_UNKNOWN = "UNKNOWN";


    private static final String KEY_VERSION_MIUI = "ro.miui.ui.version.name";
    private static final String KEY_VERSION_EMUI = "ro.build.version.emui";
    private static final String KEY_VERSION_OPPO = "ro.build.version.opporom";
    private static final String KEY_VERSION_VIVO = "ro.vivo.os.version";
    private static final String GOOGLE_CLIENT_ID_BASE = "ro.com.google.clientidbase";

    /**
     * Cached probe result; empty means not yet probed. It can end up holding Build.DISPLAY when no
     * known ROM matches.
     */
    private static String romName = "";

    public static String getRomTypeString(Context context) {
        String romName;

        // Harmony is decided by HMOSUtils.isHMOS before, and without touching, the property-based
        // cache.
        if (HMOSUtils.isHMOS(context)) {
            return HARMONY;
        }

        if (RomUtils.check(ROM_EMUI)) {
            romName = ROM_EMUI;
        } else if (RomUtils.check(ROM_MIUI)) {
            romName = ROM_MIUI;
        } else if (RomUtils.check(ROM_OPPO)) {
            romName = ROM_OPPO;
        } else if (RomUtils.check(ROM_VIVO)) {
            romName = ROM_VIVO;
        } else if (RomUtils.check(ROM_FLYME)) {
            romName = ROM_FLYME;
        } else if (RomUtils.check(ROM_GOOGLE)) {
            romName = ROM_GOOGLE;
        } else {
            // Reads the static cache, not the local variable, so an unmatched ROM reports
            // "UNKNOWN_" followed by the build display id.
            romName = "UNKNOWN_" + RomUtils.romName;
        }
        return romName;
    }

    public static boolean check(String rom) {
        if (!TextUtils.isEmpty(romName)) {
            // The cached path compares ignoring case, while the first, probing call below compares
            // exactly.
            return romName.equalsIgnoreCase(rom);
        }

        // Probe order is MIUI, EMUI, OPPO, VIVO, Google client id, then Flyme via Build.DISPLAY;
        // the first non-empty property wins, and each probe spawns a process.
        if (!TextUtils.isEmpty(getProp(KEY_VERSION_MIUI))) {
            romName = ROM_MIUI;
        } else if (!TextUtils.isEmpty(getProp(KEY_VERSION_EMUI))) {
            romName = ROM_EMUI;
        } else if (!TextUtils.isEmpty(getProp(KEY_VERSION_OPPO))) {
            romName = ROM_OPPO;
        } else if (!TextUtils.isEmpty(getProp(KEY_VERSION_VIVO))) {
            romName = ROM_VIVO;
        } else if (!TextUtils.isEmpty(getProp(GOOGLE_CLIENT_ID_BASE))) {
            romName = ROM_GOOGLE;
        } else {
            String displayId = Build.DISPLAY;
            // Flyme has no property key here and is recognised by FLYME appearing anywhere in the
            // upper-cased display id.
            if (!TextUtils.isEmpty(displayId) && displayId.toUpperCase().contains(ROM_FLYME)) {
                romName = ROM_FLYME;
            } else {
                romName = displayId;
            }
        }
        return romName.equals(rom);
    }

    private static String getProp(String name) {
        String line = "";
        BufferedReader input = null;
        Process p = null;
        try {
            // Runs getprop and keeps only its first output line; no output leaves null, which
            // TextUtils.isEmpty treats as empty.
            p = Runtime.getRuntime().exec("getprop " + name);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (Exception ex) {
            LogCatUtil.e(tag, "getProp exception..", ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    LogCatUtil.e(tag, "getProp exception..", e);
                }
            }
            // Ends the process and closes its remaining streams.
            if (p != null) {
                p.destroy();
            }
        }
        return line;
    }

}
