/*
 * Static helpers report device and process facts: the OS name and release, a coarse last-known
 * location, a throwable's stack trace as text, a permission check against the context held by
 * DispatcherContext, and the current process name. Most lookups fall back to null, false or an
 * empty string rather than throwing.
 */
package com.ctrip.ubt.mobile.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.PermissionChecker;

import com.ctrip.ubt.mobile.common.DispatcherContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 通用工具类
 */
public class SystemUtil {

    private final static String LOG_TAG = "UBTMobileAgent-SystemUtil";

    private SystemUtil() {
    }

    /**
     * 获取系统版本号
     *
     * @return .
     */
    public static String getSystemName() {
        // Uses the string SDK field, giving values like "android29".
        return "android" + Build.VERSION.SDK;
    }

    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }


    /**
     * 获取GPS位置
     */
    public static Location getGPSLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setCostAllowed(false);
        // Coarse accuracy with no monetary cost lets getBestProvider pick a cheap provider, and
        // passing true limits it to enabled ones.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            // Returns the cached fix, not a new reading, so it may be stale or null; having no
            // enabled provider also yields null.
            return locationManager.getLastKnownLocation(provider);
        }
        return null;
    }

    /**
     * 获取异常堆栈信息
     *
     * @param tr
     * @return
     */
    public static String getStackTrace(Throwable tr) {
        try {
            Writer writer = new StringWriter();
            // An auto-flushing PrintWriter over a StringWriter collects the full trace, including
            // causes, as one string; "" comes back only if printing fails.
            PrintWriter printWriter = new PrintWriter(writer, true);
            tr.printStackTrace(printWriter);
            printWriter.flush();
            writer.flush();
            return writer.toString();
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "getCUPJiffies Exception: " + e.getMessage());
        }
        return "";
    }


    /**
     * 判断是否有指定权限
     */
    public static boolean checkHasPermissions(String permission) {
        // Returns false when DispatcherContext has no context yet, before the permission is
        // checked at all.
        return DispatcherContext.getInstance().getContext() != null && PermissionChecker.checkSelfPermission(DispatcherContext.getInstance().getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }


    @Deprecated
    public static String getProcessName(Context context) {
        try {
            // Matches this process's pid against the running-process list; "" comes back when the
            // pid is absent or the lookup throws.
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
                if (runningAppProcessInfos != null) {
                    for (RunningAppProcessInfo appProcess : runningAppProcessInfos) {
                        if (appProcess.pid == pid) {
                            return appProcess.processName;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, "getProcessName", e);
        }
        return "";
    }

    /**
     * 获取当前进程名称
     */
    public static String getCurrentProcessName() {
        // API 28 and later expose Application.getProcessName; older releases go through the
        // reflective fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        } else {
            return getCurrentProcessNameByActivityThread();
        }
    }

    /**
     * 获取当前进程名称
     */
    private static String getCurrentProcessNameByActivityThread() {
        // Reflects the hidden static ActivityThread.currentProcessName and invokes it with a null
        // receiver; any failure or a non-String result leaves "".
        String processName = "";
        try {
            @SuppressLint("PrivateApi")
            final Method declaredMethod = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader())
                    .getDeclaredMethod("currentProcessName", new Class[0]);
            declaredMethod.setAccessible(true);
            final Object result = declaredMethod.invoke(null, new Object[0]);
            if (result instanceof String) {
                processName = (String) result;
            }
        } catch (Throwable e) {
            // ignore
        }
        return processName;
    }

}
