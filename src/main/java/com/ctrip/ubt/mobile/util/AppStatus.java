/*
 * Lifecycle listener registered once on the Application through setApplicationContext. It counts
 * started activities to tell foreground from background and holds the resumed activity through a
 * weak reference. When the count drops to zero outside a configuration change, onEnterBackground
 * starts a background page view, triggers the usage duration, and queues on UBTThreadPool the
 * delete-failure saves and, in the main process only, a bill upload. Lifecycle callbacks arrive on
 * the main thread, so only that thread changes the counter, and other threads read it through the
 * volatile field.
 */
package com.ctrip.ubt.mobile.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ctrip.ubt.mobile.UBTBusinessManager;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.bill.UBTBillManager;
import com.ctrip.ubt.mobilev2.store.DBDeleteFailHandle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Follows the app's activities: the one in front and whether any is started. When the last one
 * stops, the app has gone to the background.
 */
public class AppStatus implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = "UBTMobileAgent-AppStatus";

    /**
     * Guarded by the synchronized setApplicationContext. It stays false when the application
     * context is not an Application, so a later call can try again.
     */
    private boolean registered = false;
    /**
     * Activities between onStart and onStop. Activities started before setApplicationContext are
     * not counted, so the app reads as background until one starts after it.
     */
    private volatile int startedCount = 0;
    /**
     * Weak, so this singleton never keeps a finished activity alive; it starts out empty.
     */
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private AppStatus() {
    }

    public static AppStatus getInstance() {
        return AppStatusHolder.INSTANCE;
    }

    /**
     * Registers once, on the Application behind the context; a null context is ignored.
     */
    public synchronized void setApplicationContext(Context context) {
        if (context == null || registered) {
            return;
        }
        try {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                ((Application) appContext).registerActivityLifecycleCallbacks(this);
                registered = true;
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "setApplicationContext exception", e);
        }
    }

    /**
     * The resumed activity, or null when none is in front.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public boolean isAppOnForeground() {
        return startedCount > 0;
    }

    /**
     * Starts a page view bound to the page-view identifier pvIdentify (PVSpecify).
     */
    public static void sendUBTPageView(String pageId, int pvIdentify, Map<String, Object> attr) {
        Map<String, String> extendedData = new HashMap<>();
        extendedData.put("PVSpecify", String.valueOf(pvIdentify));
        // For example, pvIdentify 7 sends extendedData {PVSpecify: "7"}.
        UBTMobileAgent.getInstance().startPageView(pageId, attr, extendedData);
    }

    /**
     * The background page view marks where the user left; the files, settings and bill upload
     * run on a pool thread.
     */
    private void onEnterBackground() {
        try {
            // Runs on the thread that delivered onActivityStopped. An exception here is logged, so
            // the pool task below is still queued.
            UBTMobileAgent.getInstance().startPageView("sdk_enter_background");
            UBTBusinessManager.getInstance().triggerAppUsageDuration();
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "onEnterBackground exception", e);
        }
        UBTThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Both saves and the upload run in one task, so they always happen in this order.
                DBDeleteFailHandle.getInstance().saveDeleteMsgToFileWhenEnterBackground();
                DBDeleteFailHandle.getInstance().saveDeleteMsgIDsCountToSP();
                // As at start-up, only the main process uploads bills.
                if (UBTMobileAgent.getInstance().isRunInMainProcess()) {
                    UBTBillManager.getInstance().uploadBill("background");
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Incremented for every start, including the one after a rotation; this pairs with the
        // decrement in onActivityStopped.
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The latest resume wins and replaces any earlier activity.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Comparing by identity means a late pause from an older activity, arriving after a newer
        // one resumed, does not clear the newer one.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    /**
     * A stop for a configuration change (e.g. rotation) is followed by a new start, so it is not
     * a move to the background.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // The check for a count above 0 keeps the count from going negative when an activity
        // started before registration stops. For example, a count of 1 followed by a stop gives 0
        // and reports background. If isChangingConfigurations is true, the count still drops to 0,
        // but nothing is reported, and the next start brings it back to 1.
        if (startedCount > 0 && --startedCount == 0 && !activity.isChangingConfigurations()) {
            onEnterBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * The holder delays creating the singleton until getInstance first runs.
     */
    private static class AppStatusHolder {
        private static final AppStatus INSTANCE = new AppStatus();
    }
}
